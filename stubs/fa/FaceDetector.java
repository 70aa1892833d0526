// Part of the stand-in for the device face engine.
package fa;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import ba.Logger;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;
import ui.LivenessListener;
import utils.BitmapUtils;
import y9.FaceCaptureListener;

/**
 * Finds the "face" as the bright blob in each NV21 frame's luma plane and guides it into the
 * session's inner oval (stage Normal), then its outer oval (stage Near). Frames are scanned on one
 * worker thread; session state and every listener call stay on the main thread.
 */
public final class FaceDetector {
    private static final int BRIGHT = 128;
    private static final long HOLD_MS = 1000, TIMEOUT_MS = 10000, WATCHDOG_MS = 5000;

    private final FaceCaptureListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable watchdog;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private boolean running, busy, stopped;
    private int generation; // bumped by reset, so results of frames in flight are dropped
    private int width, height;
    private List<OvalArea> ovals;
    private ProcessingStage stage;
    private String requestId;
    private float brightnessThreshold;
    private long holdStart, clockStart;
    private int arrowSector;
    private byte[] bestFrame;

    public FaceDetector(Context context, FaceCaptureListener listener) {
        this.listener = listener;
        this.watchdog = () -> {
            Logger.warn("No frame for " + WATCHDOG_MS + " ms");
            listener.onTimeout();
        };
    }

    /** Returns null when the engine cannot run on this frame size or brightness threshold (luma 0-255), or after stop(). */
    public SessionResult startSession(SessionInfo session, int frameHeight, int frameWidth, int sensorOrientation,
            int screenBrightness, JSONObject deviceInfo, float zoom, int fps, Float brightnessThreshold,
            Integer minIso, Float maxExposure, Integer maxIso, Float minExposure) {
        if (stopped || frameWidth < 64 || frameHeight < 64
                || brightnessThreshold != null && (brightnessThreshold < 0 || brightnessThreshold > 255)) return null;
        reset();
        int min = Math.min(frameWidth, frameHeight);
        Point center = new Point(frameWidth / 2, frameHeight / 2);
        ovals = List.of(
                new OvalArea(center, new Point(Math.round(0.25f * min), Math.round(0.32f * min))),
                new OvalArea(center, new Point(Math.round(0.35f * min), Math.round(0.45f * min))));
        width = frameWidth;
        height = frameHeight;
        stage = ProcessingStage.eFL_ProcessingStage_Normal;
        requestId = session != null ? session.requestId : null;
        this.brightnessThreshold = brightnessThreshold != null ? brightnessThreshold : 40f;
        arrowSector = -1;
        running = true;
        resume();
        Logger.debug("Face session started on " + frameWidth + "x" + frameHeight + " frames");
        return new SessionResult(ovals, 4);
    }

    /** Main thread only. Takes a copy of the bytes from the buffer's position to its limit. */
    public void processFrame(ByteBuffer nv21, String frameInfoJson) {
        if (!running) return;
        long time = SystemClock.uptimeMillis();
        armWatchdog();
        byte[] frame = new byte[nv21.remaining()];
        nv21.duplicate().get(frame);
        int w = width, h = height, gen = generation;
        if (frame.length < w * h * 3 / 2) {
            if (listener instanceof LivenessListener) {
                ((LivenessListener) listener).onFrameFailed();
            } else {
                Logger.warn("Dropped a frame of " + frame.length + " bytes, " + w + "x" + h + " needs " + w * h * 3 / 2);
            }
            return;
        }
        busy = true;
        worker.execute(() -> {
            Scan scan = scan(frame, w, h);
            main.post(() -> {
                if (gen != generation) return;
                onScanned(frame, scan, time, gen);
                busy = false;
            });
        });
    }

    public boolean isBusy() {
        return busy;
    }

    /** Ends the session; results of frames in flight are dropped. */
    public void reset() {
        generation++;
        running = false;
        busy = false;
        main.removeCallbacks(watchdog);
        ovals = null;
        stage = null;
        requestId = null;
        bestFrame = null;
    }

    public void abort() {
        Logger.info("Face detector aborted");
        reset();
    }

    public void stop() {
        if (stopped) return;
        reset();
        stopped = true;
        worker.shutdown();
    }

    /** Restarts the stage's hold timer, the timeout clock and the frame watchdog. */
    public void resume() {
        if (!running) return;
        holdStart = -1;
        clockStart = SystemClock.uptimeMillis();
        armWatchdog();
    }

    private void armWatchdog() {
        main.removeCallbacks(watchdog);
        main.postDelayed(watchdog, WATCHDOG_MS);
    }

    /** Mean luma, and the box of the bright pixels when they are at least 1% of the samples. */
    private record Scan(float meanLuma, RectF box) { }

    /** Samples every 2nd pixel of every 2nd row of the luma plane. */
    private static Scan scan(byte[] frame, int w, int h) {
        int minX = w, minY = h, maxX = -1, maxY = -1, bright = 0, samples = 0;
        long sum = 0;
        for (int y = 0; y < h; y += 2) {
            for (int x = 0; x < w; x += 2) {
                int luma = frame[y * w + x] & 0xff;
                sum += luma;
                samples++;
                if (luma >= BRIGHT) {
                    bright++;
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        RectF box = bright * 100 >= samples ? new RectF(minX, minY, maxX + 1, maxY + 1) : null;
        return new Scan((float) sum / samples, box);
    }

    private void onScanned(byte[] frame, Scan scan, long time, int gen) {
        RectF box = scan.box;
        FaceMessage message;
        int sector = 0;
        if (box == null) {
            message = scan.meanLuma < brightnessThreshold ? FaceMessage.eFL_Message_lowBrightness : FaceMessage.eFL_Message_FitFaceIntoOval;
        } else {
            bestFrame = frame;
            OvalArea oval = ovals.get(stage == ProcessingStage.eFL_ProcessingStage_Normal ? 0 : 1);
            float dx = oval.center.x - box.centerX(), dy = oval.center.y - box.centerY();
            double distance = Math.hypot(dx / oval.radius.x, dy / oval.radius.y); // 1 on the ellipse
            if (box.width() < 0.6f * 2 * oval.radius.x) {
                message = FaceMessage.eFL_Message_MoveCloser;
            } else if (box.width() > 1.25f * 2 * oval.radius.x) {
                message = FaceMessage.eFL_Message_MoveAway;
            } else if (distance > 1) {
                message = FaceMessage.eFL_Message_FollowTheArrow;
                // quarter turns from the +x axis, y pointing down: 0 right, 1 down, 2 left, 3 up
                sector = (int) Math.floorMod(Math.round(Math.atan2(dy, dx) / (Math.PI / 2)), 4L);
                if (sector != arrowSector) {
                    arrowSector = sector;
                    listener.changeTargetSector(sector);
                }
            } else {
                message = distance > 0.25 ? FaceMessage.eFL_Message_FitFaceIntoOval : FaceMessage.eFL_Message_HoldStill;
            }
        }
        if (message != FaceMessage.eFL_Message_HoldStill) {
            holdStart = -1;
        } else if (holdStart < 0) {
            holdStart = time;
        }
        float held = holdStart < 0 ? 0f : Math.min(1f, (time - holdStart) / (float) HOLD_MS);
        boolean normal = stage == ProcessingStage.eFL_ProcessingStage_Normal;
        listener.updateState(message, (normal ? 0f : 0.5f) + 0.5f * held, sector, box, stage);
        if (gen != generation) return; // the listener ended the session
        if (held >= 1f && normal) {
            String image = toJpegBase64(frame);
            stage = ProcessingStage.eFL_ProcessingStage_Near;
            holdStart = -1;
            clockStart = time;
            listener.onPartialResult(frame, image);
            listener.onProcessingStateChanged(frame, 0);
        } else if (held >= 1f) {
            String image = toJpegBase64(frame), id = requestId;
            reset();
            listener.onFaceDetected(image, frame, id);
        } else if (time - clockStart >= TIMEOUT_MS) {
            byte[] best = bestFrame;
            String id = requestId;
            reset();
            Logger.info("Face detection timed out");
            listener.onFaceDetectionFailed(best, id);
        }
    }

    private String toJpegBase64(byte[] frame) {
        Bitmap bitmap = BitmapUtils.decodeFrame(frame, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
