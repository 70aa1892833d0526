package com.ralnevio.facesdk;

import android.view.View;

/** Runs the activity action that a customization view names in its tag. */
final class CustomizationClickListener implements View.OnClickListener {
    private final FaceCaptureActivity2 activity;

    CustomizationClickListener(FaceCaptureActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        String action = String.valueOf(view.getTag());
        switch (action) {
            case "close":
                activity.onCloseClicked();
                break;
            case "swap":
                activity.onSwapCamera();
                break;
            case "light":
                activity.onLightStateChanged(!activity.isLightEnabled());
                break;
            default:
                break;
        }
    }
}
