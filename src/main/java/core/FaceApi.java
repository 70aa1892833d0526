/*
 * Talks to the face service with JSON POST requests: prepare opens a session and reports a
 * SessionInfo to the ResultCallback, and submitFace sends one face image and frame and reports a
 * DetectionResult to the DetectionListener. Both queue their request on a single worker thread, so
 * requests run one at a time in call order, and each outcome is posted to the main thread. I/O and
 * JSON failures become results carrying an SdkError instead of reaching the caller. release stops
 * the worker and clears every listener, after which answers still in flight are dropped.
 */
package core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ba.Logger;
import enums.LivenessResult;
import errors.SdkError;
import fa.FrameListener;
import fa.SessionInfo;
import ka.ErrorCode;
import results.SessionResultBuilder;

/** The liveness screen's client of the face service: requests run on one worker, answers come on the main thread. */
public final class FaceApi {
    private final String url;
    /**
     * A single thread serializes all requests, so a face submitted before prepare's answer arrives
     * is sent only after the session request finishes.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Outcomes are posted through this handler, so listeners always run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // The activity hands its callbacks in weak references that nothing else holds: they are kept until release().
    private volatile ResultCallback callback;
    private volatile FrameListener frameListener;
    private volatile DetectionListener detectionListener;

    FaceApi(String url, FrameListener cameraSource, WeakReference<ResultCallback> callback) {
        this.url = url;
        this.frameListener = cameraSource;
        this.callback = callback.get();
    }

    /**
     * On success the session id and request id come from the service's answer; on any failure the
     * caller's requestId is kept and the session id is null.
     */
    public void prepare(String requestId, int brightness, JSONObject cameraInfo) {
        worker.execute(() -> {
            SessionInfo info;
            try {
                JSONObject body = new JSONObject().put("requestId", requestId)
                        .put("brightness", brightness).put("cameraInfo", cameraInfo);
                Answer answer = post("/sessions", body);
                // Status below 300 counts as success; 300 to 499 maps to SESSION_REFUSED and 500
                // or more to SERVICE_UNAVAILABLE, so 404 gives SESSION_REFUSED and 503 gives
                // SERVICE_UNAVAILABLE.
                if (answer.code < 300) {
                    JSONObject json = new JSONObject(answer.body);
                    info = new SessionInfo(json.getString("sessionId"), json.getString("requestId"), null);
                } else {
                    Logger.warn("Session refused: " + answer.code + " " + answer.body);
                    info = new SessionInfo(null, requestId, new SdkError(
                            answer.code < 500 ? ErrorCode.SESSION_REFUSED : ErrorCode.SERVICE_UNAVAILABLE));
                }
            } catch (IOException | JSONException e) {
                Logger.error(e);
                info = new SessionInfo(null, requestId, new SdkError(ErrorCode.SERVICE_UNAVAILABLE));
            }
            // Copied into an effectively final local so the lambda below can capture it.
            SessionInfo result = info;
            mainHandler.post(() -> {
                // The field is read at delivery time, so a callback cleared by release() is not
                // called.
                ResultCallback target = callback;
                if (target != null) target.onResult(result);
            });
        });
    }

    /**
     * Replaces the listener that submitFace notifies; null stops frame notifications.
     */
    public void setFrameListener(FrameListener listener) {
        frameListener = listener;
    }

    public void setDetectionListener(WeakReference<DetectionListener> listener) {
        detectionListener = listener.get();
    }

    public void submitFace(Context context, String image, byte[] frame, String requestId, String sessionKey,
                           String sessionRequestId) {
        FrameListener listener = frameListener;
        // The frame listener sees the frame at once on the calling thread, before the request is
        // queued and whatever the service later answers.
        if (listener != null) listener.onFrame(frame);
        worker.execute(() -> {
            DetectionResult detection;
            try {
                JSONObject body = new JSONObject().put("requestId", requestId).put("image", image)
                        .put("frame", Base64.encodeToString(frame, Base64.NO_WRAP));
                Answer answer = post("/sessions/" + sessionKey + "/faces", body);
                // A status of 300 or more is turned into an IOException so it takes the same error
                // path as a network failure.
                if (answer.code >= 300) throw new IOException("Face refused: " + answer.code + " " + answer.body);
                JSONObject json = new JSONObject(answer.body);
                JSONArray names = json.getJSONArray("hints");
                int[] hints = new int[names.length()];
                for (int i = 0; i < hints.length; i++) {
                    // Each hint name is looked up as a string resource of the app package;
                    // getIdentifier returns 0 for an unknown name, so the array may hold zeros.
                    hints[i] = context.getResources().getIdentifier(names.getString(i), "string", context.getPackageName());
                }
                // A liveness value other than PASSED or FAILED makes valueOf throw
                // IllegalArgumentException, which the catch below turns into an error result.
                detection = new DetectionResult(new SessionResultBuilder()
                        .setSessionData(json.getString("requestId"), sessionKey, null, null)
                        .setLivenessResult(LivenessResult.valueOf(json.getString("liveness")))
                        .build(), json.getBoolean("final"), hints);
            } catch (IOException | JSONException | IllegalArgumentException e) {
                Logger.error(e);
                // Every failure yields a final result with SERVICE_UNAVAILABLE and no hints, so
                // the listener sees the attempt as finished.
                detection = new DetectionResult(new SessionResultBuilder()
                        .setSessionData(sessionKey, sessionKey, null, null)
                        .setError(new SdkError(ErrorCode.SERVICE_UNAVAILABLE))
                        .build(), true, new int[0]);
            }
            DetectionResult result = detection;
            mainHandler.post(() -> {
                DetectionListener target = detectionListener;
                if (target != null) target.onDetectionResult(result);
            });
        });
    }

    /**
     * shutdownNow discards queued requests and interrupts the running one; clearing the fields
     * keeps answers already posted to the main thread from reaching any listener.
     */
    public void release() {
        worker.shutdownNow();
        callback = null;
        frameListener = null;
        detectionListener = null;
    }

    private static final class Answer {
        final int code;
        final String body;

        Answer(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private Answer post(String path, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Waits at most 10 s to connect and 30 s for each read; a timeout throws an IOException,
        // which both callers map to SERVICE_UNAVAILABLE.
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        // Statuses of 400 or more are read from the error stream, which can be null; the loop then
        // leaves the body empty.
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) answer.write(buffer, 0, n);
        }
        // The body is decoded as UTF-8; an empty body makes the callers' new JSONObject throw
        // JSONException.
        return new Answer(code, answer.toString("UTF-8"));
    }
}
