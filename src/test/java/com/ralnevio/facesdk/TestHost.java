/*
 * Plays an Android host app for the SDK's tests under Robolectric. The constructor sets up camera
 * permission, front and back cameras, a pass-through video encoder and a FaceService, then writes
 * the service url and listeners into the shared FaceSdk state. startFace and startLiveness call
 * the SDK's start methods and launch the activity they request. feed, feedUntil and until push
 * NV21 frames and run the main looper, and press clicks visible buttons. Every callback appends a
 * line to events, which tests read in order.
 */
package com.ralnevio.facesdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import callbacks.ResultListener;
import callbacks.SessionListener;
import config.SessionConfig;
import fa.FaceDetector;
import fa.FrameListener;
import ga.ResultCallback;
import ha.SessionConfiguration;
import na.ResponseListener;
import na.ServiceListener;
import pa.ResultBuilder;
import results.SessionResult;
import service.FaceService;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/** Plays the host app under Robolectric: cameras, permission, the stub service, the SDK's start calls, frames and presses. */
public final class TestHost {
    /**
     * Preview size of every frame built here; the encoder buffers and the frame arrays are sized
     * from it.
     */
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;
    public final Application app = RuntimeEnvironment.getApplication();
    public final FaceService service;
    /**
     * Ordered log read by the tests. Lines start with status, result, service request, service
     * response, frame submitted, or no ... button shown.
     */
    public final List<String> events = new ArrayList<>();
    public ResultBuilder faceResult;
    public SessionResult livenessResult;
    public FragmentActivity activity;
    public ActivityController<? extends Activity> controller;
    /**
     * Kept in final fields because the shared state holds only WeakReferences; this host's
     * references keep the listeners reachable while it lives.
     */
    private final ServiceListener serviceListener = url -> events.add("service request " + url);
    private final ResponseListener responseListener = (code, body) -> events.add("service response " + code + " " + body);
    private final FrameListener cameraSource = frame -> events.add("frame submitted " + frame.length + " bytes");

    public TestHost(boolean permission, boolean camera) throws IOException {
        if (permission) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        }
        // Cleared first so cameras registered by an earlier host do not linger; with camera false,
        // no camera exists at all.
        ShadowCamera.clearCameraInfo();
        if (camera) {
            addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
            addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        }
        // The device's video encoder: Robolectric's codec passes the frames through
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(WIDTH * HEIGHT * 3 / 2, WIDTH * HEIGHT * 3 / 2, (in, out) -> out.put(in)));
        // Each host runs its own service, and the shared state below is overwritten, so the latest
        // host wins.
        service = new FaceService();
        FaceSdkState state = FaceSdk.getState();
        state.serviceUrl = service.getUrl();
        state.serviceListenerRef = new WeakReference<>(serviceListener);
        state.responseListenerRef = new WeakReference<>(responseListener);
        state.cameraSource = cameraSource;
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 0;
        ShadowCamera.addCameraInfo(id, info);
    }

    public void startFace(SessionConfiguration configuration, boolean record) {
        // Logs either the error code or the image type with its bitmap width and height.
        ResultCallback callback = result -> {
            faceResult = result;
            events.add("result " + (result.getError() != null ? result.getError().getCode()
                    : result.getImage().getType() + " " + result.getImage().getBitmap().getWidth() + "x" + result.getImage().getBitmap().getHeight()));
        };
        FaceSdk.getState().startFaceCapture(app, configuration, callback, record);
        // Under Robolectric the start call only records the intent; getNextStartedActivity takes
        // that intent and launch runs the screen.
        launch(shadowOf(app).getNextStartedActivity());
    }

    public void startLiveness(SessionConfig configuration) {
        ResultListener resultListener = result -> {
            livenessResult = result;
            // Each result line ends with the request id, which tests match against upload
            // requests.
            events.add("result " + (result.getError() != null ? result.getError().getMessage() : result.getLivenessResult()) + " " + result.getRequestId());
        };
        SessionListener sessionListener = status -> events.add("status " + status.getStatus());
        FaceSdk.getState().startLivenessCheck(app, configuration, resultListener, sessionListener);
        launch(shadowOf(app).getNextStartedActivity());
    }

    /** Runs the screen that the intent names, as the SDK's start or a host's own intent starts it. */
    @SuppressWarnings("unchecked")
    public void launch(Intent intent) {
        try {
            // The screen class is loaded by name from the intent's component, so whatever activity
            // the intent names is the one run.
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start and resume; the controller is kept
            // for later lifecycle steps.
            controller = Robolectric.buildActivity(screen, intent).setup();
            activity = (FragmentActivity) controller.get();
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Feeds a frame count times, 100 ms apart, while the screen runs. */
    public void feed(byte[] frame, int count) {
        // Stops early once the screen is finishing, so no frames go into a closing activity.
        for (int index = 0; index < count && !activity.isFinishing(); index++) {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.cameraFragmentContainer);
            // without permission or a camera, the liveness screen adds no camera fragment
            Camera camera = fragment == null ? null : ReflectionHelpers.getField(fragment, "camera");
            if (camera != null) {
                // Delivers the bytes to the preview callback that the camera fragment's camera has
                // registered.
                shadowOf(camera).invokePreviewCallback(frame);
            }
            // Read by reflection; when it is null, the wait loop below idles the looper once and
            // stops.
            FaceDetector detector = ReflectionHelpers.getField(activity, "faceDetector");
            // Up to 500 rounds of 1 ms real sleep, about half a second, give the detector's worker
            // thread time to scan; idling the main looper runs the result it posts back.
            for (int wait = 0; wait < 500; wait++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (detector == null || !detector.isBusy()) {
                    break;
                }
                sleep(1);
            }
            // Advances the looper clock by 100 ms, so SystemClock.uptimeMillis moves between
            // frames; the detector's hold and timeout count this time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Runs posted work until the condition holds (network answers, background decodes), 5 s at most. */
    public void until(BooleanSupplier condition) {
        feedUntil(null, condition);
    }

    /** Feeds the frame (when given) 100 ms apart until the condition holds. */
    public void feedUntil(byte[] frame, BooleanSupplier condition) {
        // Each round idles the main looper and sleeps 5 ms so background threads can post back.
        // With a frame, each round also advances 100 ms of looper time, up to 100 s over 1000
        // rounds.
        for (int wait = 0; wait < 1000; wait++) {
            if (frame != null) {
                feed(frame, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(5);
        }
        throw new AssertionError("timed out; events: " + events);
    }

    /** Presses the shown button named close, start, retry, cancel, swap or light; or back. */
    public void press(String name) {
        // Back goes through the activity's onBackPressed rather than a view.
        if (name.equals("back")) {
            activity.onBackPressed();
        } else {
            // The id is looked up by name, so start becomes startButton; only a view that is shown
            // can match.
            View button = shown(activity.getWindow().getDecorView(), app.getResources().getIdentifier(name + "Button", "id", app.getPackageName()));
            if (button == null) {
                // A missing button is logged rather than thrown, leaving it to the test's later
                // assertions.
                events.add("no " + name + " button shown");
            } else {
                button.performClick();
            }
        }
        // Runs the work the click or back press posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View shown(View view, int id) {
        // isShown also needs every ancestor visible, so a button inside a hidden layout is
        // skipped.
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        // Depth-first, returning the first shown match.
        for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
            View found = shown(((ViewGroup) view).getChildAt(index), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A frame of a light face shape of the given size, offset from the centre, and grey level on a dark background. */
    public static byte[] face(int width, int height, int offsetX, int offsetY, int grey) {
        // Example: face(220, 290, 0, 0, 220) fills the oval from x 210 to 430 and y 95 to 385 in
        // grey 220, on a background of grey 20.
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(20, 20, 20));
        graphics.fillRect(0, 0, WIDTH, HEIGHT);
        graphics.setColor(new Color(grey, grey, grey));
        graphics.fillOval(WIDTH / 2 + offsetX - width / 2, HEIGHT / 2 + offsetY - height / 2, width, height);
        graphics.dispose();
        return frame(image);
    }

    /** An image scaled to the preview size as an NV21 preview frame. */
    public static byte[] frame(BufferedImage source) {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        // Scales any source to 640x480, stretching it when its aspect ratio differs.
        graphics.drawImage(source, 0, 0, WIDTH, HEIGHT, null);
        graphics.dispose();
        // NV21 holds WIDTH*HEIGHT luma bytes followed by WIDTH*HEIGHT/2 interleaved chroma bytes:
        // 307200 + 153600 = 460800.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int rgb = image.getRGB(x, y);
                // Luma uses per-mille weights of 299, 587 and 114 for red, green and blue; they
                // sum to 1000, so a grey pixel keeps its level, and grey 150 gives luma 150.
                frame[y * WIDTH + x] = (byte) ((299 * (rgb >> 16 & 0xFF) + 587 * (rgb >> 8 & 0xFF) + 114 * (rgb & 0xFF)) / 1000);
            }
        }
        // Every chroma byte is 128, the neutral value, so the frame carries no colour.
        java.util.Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 128);
        return frame;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
