/*
 * Checks the liveness flow as a host app sees it. Each test builds a fresh TestHost and starts the
 * screen with a SessionConfig. It then feeds made-up preview frames and presses buttons, and
 * asserts on two things: the ordered event log of statuses, results and service calls, and the
 * views shown. awaitSession and resultOf wrap the common waits: the first feeds frames until the
 * session opens, the second until the result listener fires. FaceSdk.getState() is shared by all
 * tests, so each new host rewrites the service url and listeners before a start.
 */
package com.ralnevio.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import config.CaptureResult;
import config.SessionConfig;
import enums.ColorKey;
import enums.LivenessResult;
import enums.SessionStep;
import ka.ErrorCode;
import ui.DefaultStageFragment;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class LivenessTest {
    /**
     * FACE, DIM_FACE and DARK are 640x480 NV21 frames built by TestHost.face. FACE and DIM_FACE
     * draw the same centred 220x290 oval on a background of luma 20 and differ only in its grey
     * level, 220 against 150. DARK draws a zero-size oval, so every luma sample is 20 and the
     * detector's bright level of 128 is never reached.
     */
    private static final byte[] FACE = TestHost.face(220, 290, 0, 0, 220);
    private static final byte[] DIM_FACE = TestHost.face(220, 290, 0, 0, 150);
    private static final byte[] DARK = TestHost.face(0, 0, 0, 0, 0);
    /**
     * Replaced by every start call, so events and the delivered result always belong to the latest
     * launch.
     */
    private TestHost host;

    /**
     * A new host replaces the previous one, dropping its events and result, so a test that
     * launches several times can wait again for livenessResult to become non-null. The second
     * argument true registers a front and a back camera.
     */
    private LivenessCaptureActivity start(boolean permission, SessionConfig configuration) throws Exception {
        host = new TestHost(permission, true);
        host.startLiveness(configuration);
        return (LivenessCaptureActivity) host.activity;
    }

    /**
     * Calling with no steps gives an empty step list.
     */
    private static SessionConfig config(int retryLimit, SessionStep... steps) {
        SessionConfig configuration = new SessionConfig();
        configuration.setRetryLimit(retryLimit);
        configuration.setSteps(steps);
        return configuration;
    }

    /**
     * DARK frames give the detector no face box, so they keep frames flowing without showing a
     * face while the session opens.
     */
    private void awaitSession() {
        host.feedUntil(DARK, () -> host.events.contains("status NEW_SESSION"));
    }

    /**
     * An error takes precedence: when the result carries one, its message is returned and the
     * liveness verdict is ignored.
     */
    private String resultOf(byte[] frame) {
        host.feedUntil(frame, () -> host.livenessResult != null);
        return host.livenessResult.getError() != null ? host.livenessResult.getError().getMessage() : host.livenessResult.getLivenessResult().name();
    }

    /**
     * Reads a TextView by id from the view of the stage fragment placed in innerUIContainer.
     */
    private String stageText(LivenessCaptureActivity activity, int id) {
        return ((TextView) activity.getSupportFragmentManager().findFragmentById(R.id.innerUIContainer).getView().findViewById(id)).getText().toString();
    }

    @Test
    public void onboardingIsStyledAndStartPreparesTheSession() throws Exception {
        // Set before the launch; the assertion below expects this exact value as the onboarding
        // layout's background colour.
        FaceSdk.getState().getViewModel().getResults().setValue(new CaptureResult().setColor(ColorKey.ONBOARDING_SCREEN_BACKGROUND, 0xFF00FF00));
        LivenessCaptureActivity activity = start(true, config(0));
        View onboarding = activity.binding.onboardingLayout.getRoot();
        assertEquals(View.VISIBLE, onboarding.getVisibility());
        assertEquals(0xFF00FF00, ((ColorDrawable) onboarding.getBackground()).getColor());
        // With an empty step list, no START status appears until the start button is pressed.
        assertFalse(host.events.contains("status START"));
        host.press("start");
        awaitSession();
        // On failure the message is the whole event list, showing the order that was seen.
        assertTrue(host.events.toString(), host.events.indexOf("status START") < host.events.indexOf("status PREPARING"));
        assertEquals(View.INVISIBLE, onboarding.getVisibility());
    }

    @Test
    public void onboardingStepStartsByItself() throws Exception {
        // Listing ONBOARDING_STEP makes START appear with no press, unlike the empty step list
        // above.
        start(true, config(0, SessionStep.ONBOARDING_STEP));
        assertTrue(host.events.contains("status START"));
        awaitSession();
    }

    @Test
    public void passedFaceShowsSuccessThenDelivers() throws Exception {
        LivenessCaptureActivity activity = start(true, config(0, SessionStep.ONBOARDING_STEP));
        awaitSession();
        // If the session runs on 640x480 frames, the detector's inner oval is 240 wide and its
        // outer oval 336. The centred 220-wide blob lies between 0.6 and 1.25 of both widths, so
        // each stage reads hold still.
        assertEquals("PASSED", resultOf(FACE));
        assertTrue(host.events.toString(), host.events.indexOf("status NEXT_STAGE") < host.events.indexOf("status PROCESSING"));
        assertTrue(host.events.indexOf("status SUCCESS") < host.events.indexOf("result PASSED " + host.livenessResult.getRequestId()));
        assertEquals(activity.getString(R.string.success), stageText(activity, R.id.titleText));
        // Once the result is delivered, the shared state holds no result listener and no longer
        // counts a check as in progress.
        assertNull(FaceSdk.getState().resultListener);
        assertFalse(FaceSdk.getState().inProgress);
        // the session's video, paired with the judged result by the session id, is uploaded once
        host.until(() -> host.events.stream().anyMatch(e -> e.startsWith("service response 200")));
        // Five more frames after the 200 answer give any second upload time to show up in the
        // count below.
        host.feed(FACE, 5);
        // Counts only requests whose url carries this session's request id as sessionId.
        assertEquals(1, host.events.stream().filter(e -> e.startsWith("service request") && e.contains("sessionId=" + host.livenessResult.getRequestId())).count());
    }

    @Test
    public void successStepDeliversAtOnce() throws Exception {
        // Adding SUCCESS_STEP makes the passed result arrive with no SUCCESS status logged.
        start(true, config(0, SessionStep.ONBOARDING_STEP, SessionStep.SUCCESS_STEP));
        awaitSession();
        assertEquals("PASSED", resultOf(FACE));
        assertFalse(host.events.contains("status SUCCESS"));
    }

    @Test
    public void failedFaceShowsHintsRetriesAndEndsPastTheLimit() throws Exception {
        LivenessCaptureActivity activity = start(true, config(2, SessionStep.ONBOARDING_STEP));
        awaitSession();
        host.feedUntil(DIM_FACE, () -> host.events.contains("status FAILED"));
        assertEquals(View.VISIBLE, activity.binding.resultContainer.getVisibility());
        assertEquals(activity.getString(R.string.lowBrightnessHint), stageText(activity, R.id.hintsText));
        host.press("retry");
        // lastIndexOf picks the PREPARING that follows the retry, since the first attempt logged
        // one too.
        assertTrue(host.events.indexOf("status RETRY") < host.events.lastIndexOf("status PREPARING"));
        // List.remove drops only the first NEW_SESSION, so awaitSession waits for the retried
        // session to log its own.
        host.events.remove("status NEW_SESSION");
        awaitSession();
        assertEquals(LivenessResult.FAILED.name(), resultOf(DIM_FACE));
        // Both attempts together deliver exactly one result to the listener.
        assertEquals(1, host.events.stream().filter(e -> e.startsWith("result")).count());
    }

    @Test
    public void noFaceInTimeShowsRetryOrTimesOut() throws Exception {
        LivenessCaptureActivity activity = start(true, config(0, SessionStep.ONBOARDING_STEP));
        awaitSession();
        // With retry limit 0, DARK frames alone lead to FAILED and the result screen. Reaching it
        // can take the detector's 10000 ms timeout of looper time, about 100 frames at 100 ms
        // each.
        host.feedUntil(DARK, () -> host.events.contains("status FAILED"));
        assertEquals(View.VISIBLE, activity.binding.resultContainer.getVisibility());
        start(true, config(1, SessionStep.ONBOARDING_STEP));
        awaitSession();
        // Twelve FACE frames span 1100 ms of looper time from the first hold-still frame, more
        // than the detector's 1000 ms hold, so the first stage completes; the DARK frames that
        // follow then run into the timeout.
        host.feed(FACE, 12);
        assertEquals(ErrorCode.PROCESSING_TIMEOUT.name(), resultOf(DARK));
    }

    @Test
    public void closeBackAndStageCancelDeliverCancelledOnce() throws Exception {
        // With no steps, the onboarding close button ends the screen before any session, delivered
        // as a CANCELLED error.
        start(true, config(0));
        host.press("close");
        host.until(() -> host.livenessResult != null);
        assertEquals("CANCELLED", host.livenessResult.getError().getMessage());
        start(true, config(0, SessionStep.ONBOARDING_STEP));
        awaitSession();
        // Pressing back while a session runs also gives CANCELLED and finishes the activity.
        host.press("back");
        host.until(() -> host.livenessResult != null);
        assertEquals("CANCELLED", host.livenessResult.getError().getMessage());
        assertTrue(host.activity.isFinishing());
        start(true, config(0, SessionStep.ONBOARDING_STEP));
        awaitSession();
        host.feedUntil(DIM_FACE, () -> host.events.contains("status FAILED"));
        // on the result screen, the judged result is the one stored, and cancel delivers it
        host.press("cancel");
        host.until(() -> host.livenessResult != null);
        assertEquals(LivenessResult.FAILED, host.livenessResult.getLivenessResult());
        // Frames fed after cancel must not produce a second result.
        host.feed(FACE, 5);
        assertEquals(1, host.events.stream().filter(e -> e.startsWith("result")).count());
    }

    @Test
    public void errorsAreDelivered() throws Exception {
        // Camera permission is denied at construction: the error view shows, and close delivers
        // CAMERA_NO_PERMISSION.
        LivenessCaptureActivity activity = start(false, config(0));
        assertEquals(View.VISIBLE, activity.binding.errorView.getRoot().getVisibility());
        host.press("close");
        host.until(() -> host.livenessResult != null);
        assertEquals("CAMERA_NO_PERMISSION", host.livenessResult.getError().getMessage());

        SessionConfig refused = config(0, SessionStep.ONBOARDING_STEP);
        // The service refuses this request id, which ends the check as SESSION_REFUSED.
        refused.setRequestId("bad id!");
        start(true, refused);
        assertEquals("SESSION_REFUSED", resultOf(DARK));

        // The url override must come after the TestHost constructor, which sets the url to its own
        // service, and before the start.
        host = new TestHost(true, true);
        // Port 0 binds a free port, and closing the socket leaves nothing listening there, so the
        // connection fails and the check ends as SERVICE_UNAVAILABLE.
        try (ServerSocket socket = new ServerSocket(0)) {
            FaceSdk.getState().serviceUrl = "http://127.0.0.1:" + socket.getLocalPort();
        }
        host.startLiveness(config(0, SessionStep.ONBOARDING_STEP));
        assertEquals("SERVICE_UNAVAILABLE", resultOf(DARK));

        start(true, config(0, SessionStep.ONBOARDING_STEP));
        awaitSession();
        // 100 bytes is far short of the 460800 bytes a 640x480 NV21 frame needs, so the detector
        // drops the frame and reports it through onFrameFailed.
        assertEquals("PROCESSING_FRAME_FAILED", resultOf(new byte[100]));

        // a host's own intent, without the SDK's extras: the SDK's url serves the session, and a
        // permission refused at the prompt ends the screen with the error, no session started
        start(false, config(0));
        host.launch(new Intent(host.app, LivenessCaptureActivity.class).putExtra("configuration", config(0, SessionStep.ONBOARDING_STEP)));
        // Waits until the screen has built its session object, then answers its last permission
        // request with a denial.
        host.until(() -> ((LivenessCaptureActivity) host.activity).session != null);
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("CAMERA_NO_PERMISSION", host.livenessResult.getError().getMessage());
        assertFalse(host.events.contains("status NEW_SESSION"));
    }

    /**
     * An empty subclass, so the check below can tell it apart from the default stage fragment.
     */
    public static class CustomStage extends DefaultStageFragment {
    }

    @Test
    public void locationOrientationAndStageFragmentGoWithTheSession() throws Exception {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // The fine-location permission and a last known location are set up before the launch, so
        // the session it creates can carry them.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With enabledOnly false, getBestProvider names a provider even when none is enabled; the
        // location is stored under that name.
        Location location = new Location(locations.getBestProvider(new Criteria(), false));
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        shadowOf(locations).setLastKnownLocation(location.getProvider(), location);
        SessionConfig configuration = config(0, SessionStep.ONBOARDING_STEP);
        configuration.setLocationEnabled(true);
        configuration.setStageFragmentClass(CustomStage.class);
        LivenessCaptureActivity activity = start(true, configuration);
        awaitSession();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.innerUIContainer) instanceof CustomStage);
        // The latitude is read back from the service's own record of the session, under
        // cameraInfo.location.
        assertEquals(52.5, host.service.getSession(activity.session.sessionId).getJSONObject("cameraInfo").getJSONObject("location").getDouble("latitude"), 0);
        // upright phone: gravity along y, the field along -z
        activity.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), new float[]{0, 9.81f, 0}).build());
        activity.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD), new float[]{0, 0, -40}).build());
        // The 0.5 tolerance absorbs float rounding in the pitch the activity reports as JSON.
        assertEquals(90, new JSONObject(activity.getDeviceOrientation()).getDouble("pitch"), 0.5);
    }
}
