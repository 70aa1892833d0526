package com.ralnevio.facesdk;

/** The face-area oval animation has ended: guidance messages are taken again. */
final class OvalProcessingCallback implements Runnable {
    private final FaceCaptureActivity2 activity;

    OvalProcessingCallback(FaceCaptureActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.processing = false;
    }
}
