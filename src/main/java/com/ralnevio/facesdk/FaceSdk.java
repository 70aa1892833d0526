package com.ralnevio.facesdk;

/** Entry point of the SDK: the one state shared by the host and the capture screens. */
public final class FaceSdk {
    private static final FaceSdkState STATE = new FaceSdkState();

    private FaceSdk() {
    }

    public static FaceSdkState getInstance() {
        return STATE;
    }

    public static FaceSdkState getState() {
        return STATE;
    }
}
