package com.ralnevio.facesdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** Indeterminate spinner of the processing screen. */
public class ProgressView extends ProgressBar {
    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    /** Hides the spinner; a ProgressBar stops its animation when it is no longer visible. */
    public void stop() {
        setVisibility(GONE);
    }
}
