/*
 * Robolectric tests of the face capture screen, run through TestHost. TestHost starts the activity
 * with or without permission and camera and feeds frames made by TestHost.face. Each test drives
 * frames or button presses, then checks guidance views, camera state, or the result and service
 * events the host records. Calling start again replaces the host, so later checks see only the
 * newest session.
 */
package com.ralnevio.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ha.CaptureResult;
import ha.SessionConfiguration;
import ka.ErrorCode;
import ka.ImageType;
import ma.DefaultUi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FaceCaptureTest {
    private TestHost host;

    /**
     * startFace's second argument is false here; the recording test passes true.
     */
    private FaceCaptureActivity start(boolean permission, boolean camera, SessionConfiguration configuration) throws Exception {
        host = new TestHost(permission, camera);
        host.startFace(configuration, false);
        return (FaceCaptureActivity) host.activity;
    }

    /**
     * Reads the guidance text straight from the UI fragment's messageText view.
     */
    private String message(FaceCaptureActivity activity) {
        return ((TextView) activity.uiFragment.getView().findViewById(R.id.messageText)).getText().toString();
    }

    private ErrorCode error() {
        // Waits for a result, then expects it to carry an error and returns its code.
        host.until(() -> host.faceResult != null);
        return host.faceResult.getError().getCode();
    }

    @Test
    public void faceHeldInTheOvalIsCaptured() throws Exception {
        FaceCaptureActivity activity = start(true, true, new SessionConfiguration());
        // The face(220, 290, 0, 0, 220) frames are the ones this suite uses for a face that fits;
        // they are fed until a result exists.
        host.feedUntil(TestHost.face(220, 290, 0, 0, 220), () -> host.faceResult != null);
        assertEquals(ImageType.LIVE, host.faceResult.getImage().getType());
        assertEquals(TestHost.WIDTH, host.faceResult.getImage().getBitmap().getWidth());
        // Finishing the capture clears the SDK state's in-progress flag.
        assertFalse(FaceSdk.getState().inProgress);
        // a finished screen that comes back finishes again
        host.controller.pause().resume();
        assertTrue(activity.isFinishing());
    }

    /**
     * INVISIBLE while the preview shows, VISIBLE when the preview is hidden.
     */
    private static int previewCover(FaceCaptureActivity activity) {
        return activity.uiFragment.getView().findViewById(R.id.previewCover).getVisibility();
    }

    @Test
    public void sessionVideoIsRecordedAndUploadedWhenAsked() throws Exception {
        host = new TestHost(true, true);
        // True here is the case where a session recording reaches the service; start always passes
        // false.
        host.startFace(new SessionConfiguration(), true);
        host.feedUntil(TestHost.face(220, 290, 0, 0, 220), () -> host.events.stream().anyMatch(e -> e.startsWith("service response")));
        String response = host.events.stream().filter(e -> e.startsWith("service response")).findFirst().get();
        // The response's JSON body starts at its first brace and reports the frame width, height
        // and a positive byte count.
        JSONObject received = new JSONObject(response.substring(response.indexOf('{')));
        assertEquals(TestHost.WIDTH, received.getInt("width"));
        assertEquals(TestHost.HEIGHT, received.getInt("height"));
        assertTrue(received.getInt("bytes") > 0);
        // A second session without recording must produce no service event; until(() -> true)
        // gives one more wait before checking.
        start(true, true, new SessionConfiguration());
        host.feedUntil(TestHost.face(220, 290, 0, 0, 220), () -> host.faceResult != null);
        host.until(() -> true);
        assertFalse(host.events.stream().anyMatch(e -> e.startsWith("service")));
    }

    @Test
    public void guidanceFollowsTheFace() throws Exception {
        FaceCaptureActivity activity = start(true, true, new SessionConfiguration());
        // Each step feeds one face position and checks its hint: small face asks to move closer,
        // large face to move away, offset face to follow the arrow in sector 2, dark frame low
        // brightness, fitting face hold still.
        host.feed(TestHost.face(80, 100, 0, 0, 220), 2);
        assertEquals(activity.getString(R.string.moveCloserHint), message(activity));
        // With previewHidden unset the cover stays INVISIBLE, so the preview is seen.
        assertEquals(View.INVISIBLE, previewCover(activity));
        host.feed(TestHost.face(420, 470, 0, 0, 220), 1);
        assertEquals(activity.getString(R.string.moveAwayHint), message(activity));
        host.feed(TestHost.face(200, 260, 200, 0, 220), 1);
        assertEquals(activity.getString(R.string.followArrowHint), message(activity));
        // The turn hint shows, and the sector view and face-area view both report sector 2.
        assertTrue(activity.binding.faceAreaView.isTurnHintShown());
        assertEquals(2, activity.binding.sectorView.getShownSector());
        assertEquals(2, activity.binding.faceAreaView.getCurrSector());
        host.feed(TestHost.face(0, 0, 0, 0, 0), 1);
        assertEquals(activity.getString(R.string.lowBrightnessHint), message(activity));
        assertTrue(activity.binding.faceAreaView.isLowBrightnessShown());
        host.feed(TestHost.face(220, 290, 0, 0, 220), 5);
        assertEquals(activity.getString(R.string.holdStillHint), message(activity));
        // Fitting frames after a dark one clear the low-brightness display and start progress.
        assertFalse(activity.binding.faceAreaView.isLowBrightnessShown());
        assertTrue(activity.binding.faceAreaView.isHoldStillShown());
        assertTrue(activity.binding.faceAreaView.getProgress() > 0);
    }

    @Test
    public void closeAndBackCancel() throws Exception {
        start(true, true, new SessionConfiguration());
        host.feed(TestHost.face(80, 100, 0, 0, 220), 1);
        // Close after a frame and back before any frame both end with CANCEL.
        host.press("close");
        assertEquals(ErrorCode.CANCEL, error());
        start(true, true, new SessionConfiguration());
        host.press("back");
        assertEquals(ErrorCode.CANCEL, error());
    }

    @Test
    public void cameraErrorsShowTheErrorViewAndCloseWithTheError() throws Exception {
        // Refused permission shows the error view with the generic title and message, and closing
        // reports CAMERA_NO_PERMISSION. With no camera, back reports CAMERA_NOT_AVAILABLE instead
        // of CANCEL.
        FaceCaptureActivity activity = start(false, true, new SessionConfiguration());
        assertEquals(View.VISIBLE, activity.binding.errorView.getRoot().getVisibility());
        assertEquals(activity.getString(R.string.errorTitle), activity.binding.errorView.titleText.getText().toString());
        assertEquals(activity.getString(R.string.errorMessage), activity.binding.errorView.messageText.getText().toString());
        host.press("close");
        assertEquals(ErrorCode.CAMERA_NO_PERMISSION, error());
        start(true, false, new SessionConfiguration());
        host.press("back");
        assertEquals(ErrorCode.CAMERA_NOT_AVAILABLE, error());
    }

    @Test
    public void noFaceInTimeTimesOut() throws Exception {
        start(true, true, new SessionConfiguration());
        // 105 frames without a usable face end in TIMEOUT rather than a capture.
        host.feed(TestHost.face(0, 0, 0, 0, 0), 105);
        assertEquals(ErrorCode.TIMEOUT, error());
    }

    @Test
    public void sessionTheEngineCannotStartFails() throws Exception {
        SessionConfiguration configuration = new SessionConfiguration();
        // With a threshold of 300 the engine session cannot start, so the first frame ends it with
        // SESSION_START_FAILED.
        configuration.setBrightnessThreshold(300);
        start(true, true, configuration);
        host.feed(TestHost.face(220, 290, 0, 0, 220), 1);
        assertEquals(ErrorCode.SESSION_START_FAILED, error());
    }

    @Test
    public void swapRunsTheSessionOnTheNextCameraAndLightUsesTheScreen() throws Exception {
        FaceCaptureActivity activity = start(true, true, new SessionConfiguration());
        host.feed(TestHost.face(0, 0, 0, 0, 0), 1);
        // Light on paints the overlay in the face-area view's overlay colour and sets window
        // brightness to 1.0; the second press turns it off.
        host.press("light");
        assertTrue(activity.isLightEnabled());
        assertEquals(activity.binding.faceAreaView.getOverlayColor(), ((android.graphics.drawable.ColorDrawable) activity.binding.overlayView.getBackground()).getColor());
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        host.press("light");
        assertFalse(activity.isLightEnabled());
        host.press("swap");
        // Swap opens camera 1, and the session goes on there, as the move-closer hint after it
        // shows.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        host.feed(TestHost.face(80, 100, 0, 0, 220), 3);
        assertEquals(activity.getString(R.string.moveCloserHint), message(activity));
    }

    /**
     * Keeps the implicit no-argument constructor, so the screen can create it from the configured
     * class.
     */
    public static class CustomUi extends DefaultUi {
    }

    @Test
    public void hostFedStateIsApplied() throws Exception {
        SessionConfiguration configuration = new SessionConfiguration();
        configuration.setCopyrightVisible(false);
        configuration.setUiFragmentClass(CustomUi.class);
        configuration.setPreviewHidden(true);
        FaceCaptureActivity activity = start(true, true, configuration);
        assertTrue(activity.uiFragment instanceof CustomUi);
        assertEquals(View.GONE, activity.binding.copyrightView.getVisibility());
        CaptureResult drawn = new CaptureResult(true, "ok");
        // A result posted to the SDK state reaches the face-area view by the next frame, checked
        // by identity.
        FaceSdk.getState().getState().getResult().setValue(drawn);
        host.feed(TestHost.face(80, 100, 0, 0, 220), 1);
        assertSame(drawn, activity.binding.faceAreaView.getResult());
        assertEquals(View.VISIBLE, previewCover(activity));
        // Customization JSON adds a view per entry to the named layout, and null clears it. A
        // close action at the bottom ends with CANCEL.
        FaceSdk.getState().getState().getCustomization().setValue(new JSONObject("{\"top\":[{\"type\":\"button\",\"text\":\"Stop\",\"action\":\"close\"}]}"));
        assertEquals(1, activity.binding.topLayout.getChildCount());
        FaceSdk.getState().getState().getCustomization().setValue(null);
        assertEquals(0, activity.binding.topLayout.getChildCount());
        FaceSdk.getState().getState().getCustomization().setValue(new JSONObject("{\"bottom\":[{\"type\":\"button\",\"text\":\"Stop\",\"action\":\"close\"}]}"));
        activity.binding.bottomLayout.getChildAt(0).performClick();
        assertEquals(ErrorCode.CANCEL, error());
        // a host's own intent without the url extra keeps the SDK's url
        Intent intent = new Intent(activity.getIntent());
        intent.removeExtra("serviceUrl");
        host.launch(intent);
        // The uploader's private url field is read by reflection and compared with the test
        // service's url.
        assertEquals(host.service.getUrl(), ReflectionHelpers.getField(ReflectionHelpers.getField(host.activity, "uploader"), "url"));
    }

    @Test
    public void uiFragmentThatCannotBeMadeFallsBackToTheDefault() throws Exception {
        SessionConfiguration configuration = new SessionConfiguration();
        // This UI class cannot be created without arguments, so the screen falls back to DefaultUi
        // itself, checked by exact class.
        configuration.setUiFragmentClass(NoDefaultConstructorUi.class);
        FaceCaptureActivity activity = start(true, true, configuration);
        assertSame(DefaultUi.class, activity.uiFragment.getClass());
    }

    /**
     * Its only constructor takes an int, so no no-argument constructor exists.
     */
    public static class NoDefaultConstructorUi extends DefaultUi {
        public NoDefaultConstructorUi(int unused) {
        }
    }
}
