package com.ralnevio.facesdk.view;
import android.content.Context; import android.util.AttributeSet; import android.view.View;
public class OverlayView extends View {
    public OverlayView(Context c, AttributeSet a) { super(c, a); }
    public void start() {} public void stop() {} public void reset() {} public void setStage(fa.ProcessingStage s) {}
}
