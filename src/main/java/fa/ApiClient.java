package fa;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import ba.Logger;
import na.ResponseListener;
import na.ServiceListener;

/** Uploads liveness videos to the face service; the listeners are told on the main thread. */
public final class ApiClient {
    private final String url;
    private final ServiceListener serviceListener;
    private final ResponseListener responseListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    ApiClient(String url, ServiceListener serviceListener, ResponseListener responseListener) {
        this.url = url;
        this.serviceListener = serviceListener;
        this.responseListener = responseListener;
    }

    public void uploadVideo(File file, int width, int height, String sessionId, String requestId, int sectors) {
        String target = url + "/videos?sessionId=" + encode(sessionId) + "&requestId=" + encode(requestId)
                + "&width=" + width + "&height=" + height + "&sectors=" + sectors;
        if (serviceListener != null) mainHandler.post(() -> serviceListener.onRequest(target));
        new Thread(() -> {
            try {
                respond(send(target, file));
            } catch (IOException e) {
                Logger.error(e);
                respond(new Object[]{-1, e.getMessage()});
            }
        }, "video-upload").start();
    }

    private void respond(Object[] answer) {
        if (responseListener != null) {
            mainHandler.post(() -> responseListener.onResponse((Integer) answer[0], (String) answer[1]));
        }
    }
}
