package core;

import java.lang.ref.WeakReference;

import fa.FrameListener;

/**
 * Public entry point to FaceApi, whose constructor is visible only inside its package.
 */
public final class FaceApiFactory {
    private FaceApiFactory() {
    }

    public static FaceApi create(String url, FrameListener cameraSource, WeakReference<ResultCallback> callback) {
        return new FaceApi(url, cameraSource, callback);
    }
}
