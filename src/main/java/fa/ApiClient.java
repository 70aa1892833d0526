/*
 * Uploads a recorded video file to the face service's videos endpoint, passing session details in
 * the query string, and reports the HTTP status and body. uploadVideo builds the URL, announces it
 * to the service listener on the main thread, and starts a new thread for each upload that streams
 * the file and reads the answer. respond hands the outcome to the response listener on the main
 * thread. Either listener may be null and is then skipped.
 */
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
        // The request URL is announced before the upload starts, whatever its outcome.
        if (serviceListener != null) mainHandler.post(() -> serviceListener.onRequest(target));
        new Thread(() -> upload(target, file), "video-upload").start();
    }

    private void upload(String target, File file) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Fixed-length streaming sends the file size as Content-Length and streams the file
            // rather than buffering all of it in memory first.
            connection.setFixedLengthStreamingMode(file.length());
            connection.setRequestProperty("Content-Type", "video/mp4");
            try (OutputStream out = connection.getOutputStream(); InputStream in = new FileInputStream(file)) {
                copy(in, out);
            }
            int code = connection.getResponseCode();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Statuses of 400 or more are read from the error stream, which may be null and then
            // leaves the body empty.
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                if (in != null) copy(in, body);
            }
            respond(code, body.toString("UTF-8"));
        } catch (IOException e) {
            Logger.error(e);
            // A code of -1 marks an I/O failure, with the exception's message, possibly null, as
            // the body.
            respond(-1, e.getMessage());
        }
    }

    private void respond(int code, String body) {
        if (responseListener != null) mainHandler.post(() -> responseListener.onResponse(code, body));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Copies until read returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }

    private static String encode(String value) {
        try {
            // A null id is sent as an empty parameter, so a null sessionId yields sessionId= in
            // the URL.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new AssertionError(e);
        }
    }
}
