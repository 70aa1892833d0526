package com.ralnevio.facesdk.view;
import android.content.Context; import android.util.AttributeSet; import android.widget.ProgressBar;
public class ProgressView extends ProgressBar {
    public ProgressView(Context c, AttributeSet a) { super(c, a); }
    public void stop() {}
}
