/*
 * Runs a face liveness capture screen on top of a camera activity. Preview frames arrive in
 * onFrame, get camera exposure and device orientation attached as JSON, and go to a face detector
 * whose callbacks drive the oval, sector and hint views and report events to subclasses through
 * onSessionEvent. startNewSession opens a detector session, sizes the overlays from the oval areas
 * it returns, and may start a video encoder whose output is uploaded or queued per session id.
 * Results come through an SDK LiveData that is observed once camera permission is granted, and
 * finishWithResult hands the final result to the SDK callback and clears the SDK's in-progress
 * state. Subclasses supply the exposure and ISO limits, the request id, the device orientation and
 * the video and dual-camera flags.
 */
package com.ralnevio.facesdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.ralnevio.common.customization.CustomizationLayouts;
import com.ralnevio.facesdk.view.FaceAreaView;

import da.CameraPaddingRes;
import da.ContainerIds;
import da.ResourceKeys;

import fa.ActivityBinding;
import fa.ApiClient;
import fa.CameraUtils;
import fa.FaceDetector;
import fa.FaceMessage;
import fa.FrameListener;
import fa.OvalArea;
import fa.ProcessingStage;
import fa.ServiceClient;
import fa.SessionInfo;
import fa.SessionResult;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import ka.CameraError;
import ka.ErrorCode;
import ka.LivenessStatus;

import ma.DefaultUi;
import ma.UiFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ba.Logger;
import ca.VideoEncoder;
import ga.ResultCallback;
import ha.CaptureConfiguration;
import ha.CaptureResult;
import la.ErrorInfo;
import na.ResponseListener;
import na.ServiceListener;
import pa.ResultBuilder;
import pa.ResultBuilderFactory;
import y9.BaseCameraActivity;
import y9.CameraFragment;
import y9.FaceCaptureListener;

/**
 * Abstract base for the capture screen: subclasses supply the abstract settings and receive
 * LivenessStatus events, while this class owns the views, the detector, the uploader and the light
 * and camera switching.
 */
public abstract class FaceCaptureActivity2
extends BaseCameraActivity
implements FaceCaptureListener,
UiFragment.UiCallbacks,
FrameListener {
    /**
     * -1 means no camera is chosen yet; onCreate then picks the first front-facing camera, and
     * onSwapCamera steps it down through the camera indices.
     */
    protected int cameraId = -1;
    protected int cameraCount;
    protected boolean lightOn;
    protected SessionInfo session;
    protected ActivityBinding binding;
    UiFragment uiFragment;
    protected FaceDetector faceDetector;
    /**
     * Passed to the encoding callback as the sector count of the uploaded video; it starts at 1.
     */
    protected int sectorCount = 1;
    /**
     * While true, onFrame drops every preview frame. It starts true and is set back to true by
     * resetDetection and onSwapCamera.
     */
    protected boolean detectionCompleted = true;
    /**
     * Counts frames dropped while detection is completed so that only the first five are logged;
     * onFrame sets it back to 0 once a frame is accepted.
     */
    protected int ignoredFrameCount = 0;
    /**
     * Holds the return value of faceAreaView.processOval; while it is true, updateState skips all
     * message handling and only updates progress and sector.
     */
    boolean processing;
    /**
     * Last message shown by updateState. Events fire only when the new message differs from it, so
     * setting it to null makes the next message count as new.
     */
    private FaceMessage message;
    protected float screenBrightness;
    private ApiClient uploader;
    private int targetSector;
    protected boolean finished;
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps a session id to the path of an encoded video that was not sent right away; onCreate
     * creates it.
     */
    protected HashMap<String, String> pendingVideos;
    protected CaptureConfiguration configuration;
    private final View.OnClickListener customizationClickListener = new CustomizationClickListener(this);
    /**
     * Kept in one field so that the same instance can be added in onCameraPermission and removed
     * in unregisterObserver.
     */
    private final Observer<CaptureResult> observer;

    /**
     * The observer is a method reference that passes each CaptureResult on to
     * faceAreaView.showResult.
     */
    protected FaceCaptureActivity2() {
        observer = this::forwardResult;
    }

    /**
     * The returned flag becomes the processing state, so a true result stops updateState from
     * changing messages until processing is set again.
     */
    private void processFaceRect(RectF rectF, FaceMessage faceMessage) {
        processing = this.binding.faceAreaView.processOval(rectF, faceMessage, new OvalProcessingCallback(this));
    }

    private void onCloseButtonClick(View view) {
        this.onCloseClicked();
    }

    private void forwardResult(CaptureResult captureResult) {
        this.binding.faceAreaView.showResult(captureResult);
    }

    /**
     * Called from the encoder callback made in startEncoding, with the session id and sector count
     * captured when encoding began.
     */
    private void onEncodingFinished(String sessionId, int sectors, int status, String outputPath) {
        Logger.debug("Encoding finished, output file: " + outputPath);
        String queuedVideo = this.pendingVideos.get(sessionId);
        // The video is sent at once when video is enabled, or when the queue already holds the
        // session id itself as the value for that key. In any other case the output path is stored
        // under the session id.
        if (!(this.isVideoEnabled() ? true : queuedVideo != null && queuedVideo.equals(sessionId))) {
            Logger.debug("Put video to queue");
            this.pendingVideos.put(sessionId, outputPath);
        } else {
            this.sendLivenessVideo(sectors, outputPath);
        }
    }

    /**
     * A null customization removes all custom views from both layouts. Otherwise
     * CustomizationLayouts fills them and connects their clicks to customizationClickListener.
     */
    private void applyCustomization(JSONObject customization) {
        if (customization != null) {
            CustomizationLayouts.apply(this.binding.topLayout, this.binding.bottomLayout, customization, customizationClickListener);
        } else {
            this.binding.topLayout.removeAllViews();
            this.binding.bottomLayout.removeAllViews();
        }
    }

    /**
     * Only the non-torch branch updates lightOn, which is why isLightEnabled also checks the torch
     * state. The brightness passed to the UI is the window value saved in onResume.
     */
    private void applyLightState(boolean enabled) {
        // The torch is used only when the camera has a flash and does not face the front.
        // Otherwise the lit overlay and screen brightness stand in for a light.
        if (this.cameraFragment.hasFlash() && this.cameraFragment.getCameraFacing() != Camera.CameraInfo.CAMERA_FACING_FRONT) {
            this.cameraFragment.setTorch(enabled);
        } else {
            this.lightOn = enabled;
            this.uiFragment.setScreenBrightness(this.screenBrightness);
            this.binding.faceAreaView.setLightState(enabled);
            this.binding.overlayView.setBackgroundColor(this.binding.faceAreaView.getOverlayColor());
        }
    }

    /**
     * The LiveData may be null, and then no customization is applied. When it exists, it is
     * observed with this activity as the lifecycle owner, so updates stop when the activity is
     * destroyed.
     */
    private void observeCustomization() {
        LiveData<JSONObject> customizationData = FaceSdk.getInstance().getState().getCustomization();
        if (customizationData != null) {
            customizationData.observe(this, this::applyCustomization);
        }
    }

    /**
     * The session id and sector count are read before the encoder starts. The completion callback
     * therefore reports the values from the start of encoding, even if the session changes before
     * encoding finishes.
     */
    private void startEncoding() {
        Logger.debug("Start encoding video");
        int sectors = this.sectorCount;
        SessionInfo sessionInfo = this.session;
        String sessionId = sessionInfo != null ? sessionInfo.sessionId : null;
        this.videoEncoder.start((status, outputPath) -> FaceCaptureActivity2.this.onEncodingFinished(sessionId, sectors, status, outputPath));
    }

    /**
     * Clears the highlight and the drawn sectors before the new target is set. The cleared message
     * makes the next updateState treat its message as new and fire its events again.
     */
    public final void changeTargetSector(int sector) {
        this.binding.faceAreaView.resetHighlight();
        this.binding.sectorView.clearSectors();
        Logger.debug("Target sectore changed from " + this.targetSector + " to " + sector);
        this.targetSector = sector;
        this.binding.faceAreaView.setTargetSector(sector);
        this.message = null;
        this.onSessionEvent(LivenessStatus.SECTOR_CHANGED);
    }

    /**
     * A missing output file ends the method without uploading anything. The upload uses the
     * encoder's current width and height and the session id, which is null when there is no
     * session.
     */
    protected final void sendLivenessVideo(int sectors, String path) {
        Logger.debug("Send liveness video");
        File file = new File(path);
        // No error is reported here; a video whose file does not exist is simply not sent.
        if (!file.exists()) {
            return;
        }
        SessionInfo sessionInfo = this.session;
        String sessionId = sessionInfo != null ? sessionInfo.sessionId : null;
        String requestId = this.getRequestId();
        this.uploader.uploadVideo(file, this.videoEncoder.getWidth(), this.videoEncoder.getHeight(), sessionId, requestId, sectors);
    }

    /**
     * Detector state callback. The message, hint text and overlays change only while processing is
     * false, but progress and current sector are applied on every call.
     */
    public final void updateState(FaceMessage faceMessage, float progress, int currentSector, RectF rectF, ProcessingStage processingStage) {
        // A null faceMessage skips the switches below but still stores null as the message and
        // sets the hint text to "", which clears the hint.
        if (!this.processing) {
            String text = "";
            if (faceMessage != null) {
                FaceMessage previousMessage = this.message;
                // The low-brightness overlay is hidden as soon as any other message replaces it.
                if (previousMessage != faceMessage && previousMessage == FaceMessage.eFL_Message_lowBrightness) {
                    this.binding.faceAreaView.hideLowBrightness();
                }
                previousMessage = this.message;
                // PROGRESS fires when the screen moves away from one of these five guiding
                // messages. It fires before the new message's own event below, so for a change
                // from MoveAway to TurnHead the order is PROGRESS, then TURN_HEAD.
                if (previousMessage != faceMessage) {
                    if (previousMessage == FaceMessage.eFL_Message_FitFaceIntoOval || previousMessage == FaceMessage.eFL_Message_FollowTheArrow || previousMessage == FaceMessage.eFL_Message_MoveAway || previousMessage == FaceMessage.eFL_Message_MoveCloser || previousMessage == FaceMessage.eFL_Message_lowBrightness) {
                        this.onSessionEvent(LivenessStatus.PROGRESS);
                    }
                }
                // TurnHead shows the target sector without an arrow, and FollowTheArrow shows the
                // detector's current sector with the arrow; every other message leaves sector 0
                // and no arrow.
                int sector = 0;
                boolean arrowVisible = false;
                // This first switch picks the localized hint text and fires the change events for
                // TurnHead, MoveAway and MoveCloser. The second switch below changes the views.
                switch (faceMessage) {
                    case eFL_Message_lowBrightness: {
                        text = FaceSdk.getInstance().getString(this.getApplicationContext(), this.sessionHolder, ResourceKeys.lowBrightnessHint);
                        break;
                    }
                    case eFL_Message_TurnHead: {
                        if (this.message != faceMessage) {
                            this.onSessionEvent(LivenessStatus.TURN_HEAD);
                        }
                        text = FaceSdk.getInstance().getString(this.getApplicationContext(), this.sessionHolder, ResourceKeys.turnHeadHint);
                        sector = this.targetSector;
                        break;
                    }
                    case eFL_Message_HoldStill: {
                        text = FaceSdk.getInstance().getString(this.getApplicationContext(), this.sessionHolder, ResourceKeys.holdStillHint);
                        break;
                    }
                    case eFL_Message_CenterFace: {
                        text = FaceSdk.getInstance().getString(this.getApplicationContext(), this.sessionHolder, ResourceKeys.centerFaceHint);
                        break;
                    }
                    case eFL_Message_MoveAway: {
                        if (this.message != faceMessage) {
                            this.onSessionEvent(LivenessStatus.MOVE_AWAY);
                        }
                        text = FaceSdk.getInstance().getString(this.getApplicationContext(), this.sessionHolder, ResourceKeys.moveAwayHint);
                        break;
                    }
                    case eFL_Message_MoveCloser: {
                        if (this.message != faceMessage) {
                            this.onSessionEvent(LivenessStatus.MOVE_CLOSER);
                        }
                        text = FaceSdk.getInstance().getString(this.getApplicationContext(), this.sessionHolder, ResourceKeys.moveCloserHint);
                        break;
                    }
                    case eFL_Message_FollowTheArrow: {
                        text = FaceSdk.getInstance().getString(this.getApplicationContext(), this.sessionHolder, ResourceKeys.followArrowHint);
                        sector = currentSector;
                        arrowVisible = true;
                        break;
                    }
                    case eFL_Message_FitFaceIntoOval: {
                        text = FaceSdk.getInstance().getString(this.getApplicationContext(), this.sessionHolder, ResourceKeys.fitFaceHint);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // HoldStill, CenterFace and any message without its own case fall to the default
                // branch, which shows or hides the hold-still indicator and clears the highlight
                // and sectors.
                switch (faceMessage) {
                    case eFL_Message_lowBrightness: {
                        if (this.message != faceMessage) {
                            this.onSessionEvent(LivenessStatus.LOW_BRIGHTNESS);
                        }
                        this.binding.faceAreaView.showLowBrightness();
                        break;
                    }
                    case eFL_Message_TurnHead: {
                        this.binding.faceAreaView.showTurnHint();
                        this.binding.sectorView.showSector(sector, arrowVisible);
                        break;
                    }
                    case eFL_Message_MoveAway: 
                    case eFL_Message_MoveCloser: {
                        // The oval is processed only in the normal processing stage; in any other
                        // stage these messages change only the hint text.
                        if (processingStage != ProcessingStage.eFL_ProcessingStage_Normal) break;
                        this.processFaceRect(rectF, faceMessage);
                        break;
                    }
                    case eFL_Message_FollowTheArrow: {
                        this.binding.faceAreaView.showTurnHint();
                        this.binding.sectorView.showSector(sector, arrowVisible);
                        break;
                    }
                    case eFL_Message_FitFaceIntoOval: {
                        if (this.message != faceMessage) {
                            this.onSessionEvent(LivenessStatus.FIT_FACE);
                        }
                        // Unlike the move messages above, FitFaceIntoOval needs a face rectangle
                        // before processing the oval.
                        if (rectF != null && processingStage == ProcessingStage.eFL_ProcessingStage_Normal) {
                            this.processFaceRect(rectF, faceMessage);
                        }
                        break;
                    }
                    default: {
                        if (faceMessage == FaceMessage.eFL_Message_HoldStill) {
                            this.binding.faceAreaView.showHoldStill();
                        } else {
                            this.binding.faceAreaView.hideHoldStill();
                        }
                        this.binding.faceAreaView.resetHighlight();
                        this.binding.sectorView.clearSectors();
                    }
                }
            }
            // Stored after both switches, so every comparison above is made against the message
            // from the previous call.
            this.message = faceMessage;
            this.uiFragment.setMessage(text);
        }
        // Applied even while processing is true, so the progress ring keeps moving during oval
        // processing.
        this.binding.faceAreaView.setProgress(progress);
        this.binding.faceAreaView.setCurrSector(currentSector);
    }

    /**
     * Used when onCreate stops early. At that point the detector, the UI fragment and the uploader
     * have not been created, and the close button routes through onCloseClicked, which checks the
     * detector for null.
     */
    protected void showError(CameraError cameraError) {
        this.binding.errorView.titleText.setText(FaceSdk.getInstance().getString(this, this.sessionHolder, ResourceKeys.errorTitle));
        this.binding.errorView.messageText.setText(FaceSdk.getInstance().getString(this, this.sessionHolder, ResourceKeys.errorMessage));
        this.binding.errorView.getRoot().setVisibility(View.VISIBLE);
        this.binding.errorView.closeButton.setOnClickListener(view -> FaceCaptureActivity2.this.onCloseButtonClick(view));
    }

    /**
     * Releases the UI and stops observing results before the callback runs, so a result posted
     * later is not forwarded to the view.
     */
    protected final void finishWithResult(ResultBuilder result) {
        Logger.debug("Notify client and finish activity");
        this.unregisterObserver();
        FaceSdkState faceSdkState = FaceSdk.getInstance();
        ResultCallback callback = faceSdkState.resultCallback;
        if (callback != null) {
            callback.onResult(result);
        }
        // The callback and the in-progress flag are cleared even when no callback was set.
        faceSdkState.resultCallback = null;
        faceSdkState.inProgress = false;
        this.finish();
    }

    /**
     * Turns the light off before switching, because the new camera may not have a flash. Detection
     * is marked completed, so frames from the switch are dropped.
     */
    @Override
    public final void onSwapCamera() {
        Logger.debug("Click on swap button in parent activity");
        this.uiFragment.setFrontCamera(false);
        this.applyLightState(false);
        // Camera indices are visited in descending order and wrap around: with 2 cameras, id 0
        // becomes -1 and then 1.
        if (--this.cameraId < 0) {
            this.cameraId = this.cameraCount - 1;
        }
        this.detectionCompleted = true;
        this.cameraFragment.switchCamera(this.cameraId);
    }

    @Override
    public final void onLightStateChanged(boolean enabled) {
        this.applyLightState(enabled);
    }

    /**
     * Returns a JSON array with one entry per camera whose characteristics are available. It
     * returns null when there is no camera service or no camera permission, and also when any
     * exception occurs while reading any camera, in which case all entries already collected are
     * discarded.
     */
    protected final JSONArray getCameraCapabilities() {
        CameraManager cameraManager = (CameraManager) this.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager != null
                && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            try {
                JSONArray cameras = new JSONArray();
                for (String id : cameraManager.getCameraIdList()) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                    if (characteristics != null) {
                        // Every lens that is not the front one, external lenses included, is
                        // reported as back.
                        String facing = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
                                ? "front" : "back";
                        // Each of these values is unboxed or dereferenced directly, so a camera
                        // that lacks one of them throws, and the catch below turns that into a
                        // null result.
                        int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION).intValue();
                        int hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
                                .intValue();
                        Size[] outputSizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                                .getOutputSizes(SurfaceTexture.class);
                        float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                        SizeF sensorSize;
                        float focalLength;
                        float horizontalAngle;
                        float verticalAngle;
                        if (focalLengths != null && focalLengths.length > 0
                                && (sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE))
                                != null) {
                            // field of view from sensor size and the first focal length
                            float width = sensorSize.getWidth();
                            float height = sensorSize.getHeight();
                            // Field of view is 2·atan(size / 2f). A 5.6 mm wide sensor with f =
                            // 4.0 mm gives 2·atan(0.7) ≈ 1.2215 rad ≈ 70.0°.
                            float horizontalRadians = (float) (Math.atan(width / (focalLengths[0] * 2.0F)) * 2.0);
                            float verticalRadians = (float) (Math.atan(height / (focalLengths[0] * 2.0F)) * 2.0);
                            horizontalAngle = (float) Math.toDegrees(horizontalRadians);
                            verticalAngle = (float) Math.toDegrees(verticalRadians);
                            focalLength = focalLengths[0];
                        } else {
                            focalLength = 0.0F;
                            horizontalAngle = 0.0F;
                            verticalAngle = 0.0F;
                        }
                        Range<Integer> sensitivityRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                        int maxIso;
                        int minIso;
                        // With no sensitivity range reported, both ISO bounds are sent as 0, just
                        // as a missing focal length or sensor size sends 0 for the focal length
                        // and both angles.
                        if (sensitivityRange != null) {
                            maxIso = sensitivityRange.getUpper();
                            minIso = sensitivityRange.getLower();
                        } else {
                            minIso = 0;
                            maxIso = 0;
                        }
                        CameraUtils.putCameraInfo(cameras, id, facing, sensorOrientation, hardwareLevel, outputSizes, focalLength, horizontalAngle, verticalAngle, minIso, maxIso);
                    }
                }
                return cameras;
            } catch (Exception exception) {
                Logger.error(exception);
            }
        }
        return null;
    }

    /**
     * The image, frame and request id are not used here. The method stops the animations, resets
     * detection, hides the camera and UI containers behind the processing view and then completes
     * the session.
     */
    @Override
    public void onFaceDetected(String image, byte[] frame, String requestId) {
        Logger.debug("Face detection completed");
        this.binding.faceAreaView.hideLowBrightness();
        this.binding.sectorView.stopAnimation();
        this.binding.faceAreaView.setFaceHoldStill(false);
        // Marks detection completed, so any later preview frames are dropped while the session
        // completes.
        this.resetDetection();
        this.binding.uiContainer.setVisibility(View.INVISIBLE);
        this.binding.cameraContainer.setVisibility(View.INVISIBLE);
        this.binding.processingView.setVisibility(View.VISIBLE);
        this.completeSession();
    }

    /**
     * True when either the screen-light mode or the hardware torch is on, matching the two
     * branches of applyLightState.
     */
    @Override
    public final boolean isLightEnabled() {
        return this.lightOn || this.cameraFragment.isTorchOn();
    }

    /**
     * Every frame is first passed to handlePreviewFrame, including frames that are then dropped
     * because detection is completed.
     */
    @Override
    public final void onFrame(byte[] frame) {
        this.handlePreviewFrame(frame);
        if (this.detectionCompleted) {
            // The post-increment compares the old count, so counts 0 to 4 log and later dropped
            // frames are silent until the counter is set back to 0.
            if (this.ignoredFrameCount++ < 5) {
                Logger.debug("onFrame: Preview frame when completed already, ignoring");
            }
            return;
        }
        this.ignoredFrameCount = 0;
        // A frame is skipped while the detector is busy, so at most one frame is offered per
        // detector cycle and the rest are not queued.
        if (!this.faceDetector.isBusy() && this.cameraFragment.toBuffer(frame) != null) {
            Logger.debug("onFrame: put frame to Face Detector Module");
            FaceDetector detector = this.faceDetector;
            // The detector gets a buffer built from its own copy of the frame array, not the array
            // passed to onFrame.
            ByteBuffer byteBuffer = this.cameraFragment.toBuffer(Arrays.copyOf(frame, frame.length));
            Float exposureTime = this.cameraFragment.getExposureTime();
            Integer iso = this.cameraFragment.getIso();
            Float aperture = this.cameraFragment.getAperture();
            String cameraState = null;
            // APEX values: time, aperture and speed; brightness = aperture + time - speed
            Float timeValue = exposureTime != null ? Float.valueOf((float) (-Math.log(exposureTime.floatValue()) / Math.log(2.0))) : null;
            Float apertureValue = aperture != null ? Float.valueOf((float) (Math.log(aperture.floatValue()) * 2.0 / Math.log(2.0))) : null;
            Float speedValue = iso != null ? Float.valueOf((float) (Math.log(iso.intValue() / 3.125) / Math.log(2.0)))
                    : null;
            Float brightnessValue;
            // Brightness is computed only when all three readings exist; otherwise it stays null.
            if (exposureTime != null && aperture != null && iso != null) {
                brightnessValue = apertureValue + timeValue - speedValue;
            } else {
                brightnessValue = null;
            }
            // With org.json, putting a null value removes the key, so a missing exposure, ISO or
            // brightness is left out of the camera state, not written as null.
            JSONObject stateJson = new JSONObject();
            try {
                stateJson.put("ExposureTime", exposureTime);
                stateJson.put("ISO", iso);
                stateJson.put("BrightnessValue", brightnessValue);
                cameraState = stateJson.toString();
            } catch (JSONException jsonException) {
                Logger.error(jsonException);
            }
            // The subclass must return orientation as JSON object text; any other text throws in
            // the parse below, and frameInfo then keeps only the keys put before the failure.
            String deviceOrientation = this.getDeviceOrientation();
            JSONObject frameInfo = new JSONObject();
            try {
                // The camera state is rebuilt from its own string so it nests as an object. The
                // detector receives, for example, {"cameraState":{...},"deviceOrientation":{...}},
                // or {} when neither is available.
                if (cameraState != null) {
                    frameInfo.put("cameraState", new JSONObject(cameraState));
                }
                if (deviceOrientation != null) {
                    frameInfo.put("deviceOrientation", new JSONObject(deviceOrientation));
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
            detector.processFrame(byteBuffer, frameInfo.toString());
        }
    }

    /**
     * Failure takes the same completion path as success but skips the view changes, so the camera
     * view stays visible.
     */
    @Override
    public void onFaceDetectionFailed(byte[] bestFrame, String requestId) {
        this.resetDetection();
        this.completeSession();
    }

    /**
     * With permission, the light button is configured from the camera's facing and flash, the
     * dual-camera flag and the configuration, and then result observation starts.
     */
    @Override
    public void onCameraPermission(boolean granted) {
        // Without permission the result is sent and the activity finishes; the code below is
        // skipped.
        if (!granted) {
            this.finishWithResult(new ResultBuilderFactory().setError(new ErrorInfo(ErrorCode.CAMERA_NO_PERMISSION)).build());
            this.faceDetector.stop();
            this.uiFragment.setMessage(FaceSdk.getInstance().getString(this, this.sessionHolder, ResourceKeys.errorTitle));
            return;
        }
        // A back camera with no flash has no light option, so the button is removed entirely.
        if (this.cameraFragment.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_BACK && !this.cameraFragment.hasFlash()) {
            this.uiFragment.setLightButtonVisibility(View.GONE);
        } else {
            if (this.cameraFragment.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                this.uiFragment.setFrontCamera(true);
                if (this.isDualCamera()) {
                    this.uiFragment.setLightButtonVisibility(View.INVISIBLE);
                }
            }
            if (!this.isDualCamera()) {
                this.uiFragment.setLightButtonVisibility(this.configuration.isTorchButtonEnabled() ? View.VISIBLE : View.INVISIBLE);
            }
        }
        this.uiFragment.setSwapButtonVisibility(this.configuration.isCameraSwitchEnabled() ? View.VISIBLE : View.INVISIBLE);
        // The result observer is registered here and removed in unregisterObserver before the
        // result is delivered.
        FaceSdk.getInstance().getState().getResult().observe(this, this.observer);
    }

    /**
     * RESULT_FIRST_USER is set before completeSession. The detector may still be null when the
     * close button is on the error view that onCreate shows before creating it.
     */
    @Override
    public void onCloseClicked() {
        Logger.debug("Called click on close button in parent activity");
        this.resultCode = RESULT_FIRST_USER;
        FaceDetector detector = this.faceDetector;
        if (detector != null) {
            detector.stop();
        }
        this.completeSession();
    }

    /**
     * Also clears encoderReady, so startNewSession will not create an encoder again until
     * encoderReady is set once more.
     */
    protected final void resetDetection() {
        this.detectionCompleted = true;
        this.faceDetector.reset();
        this.encoderReady = false;
    }

    /**
     * The UI fragment is released only if it exists; the observer is removed whether or not it was
     * ever added.
     */
    protected void unregisterObserver() {
        if (this.uiFragment != null) this.uiFragment.release();
        FaceSdk.getInstance().getState().getResult().removeObserver(this.observer);
    }

    /**
     * Returns true only when the detector returns exactly two oval areas, the inner one at index 0
     * and the outer one at index 1. A null result or any other count returns false with no views
     * changed.
     */
    protected boolean startNewSession() {
        this.message = null;
        this.onSessionEvent(LivenessStatus.NEW_SESSION);
        Logger.debug("Called start new session");
        FaceDetector detector = this.faceDetector;
        SessionInfo sessionInfo = this.session;
        int frameHeight = this.cameraFragment.getFrameHeight();
        int frameWidth = this.cameraFragment.getFrameWidth();
        int sensorOrientation = this.cameraFragment.getSensorOrientation();
        // A brightness setting of 128 is sent as (int)(128 / 255.0 × 100) = 50. A missing setting
        // falls back to -1, which scales to about -0.39 and truncates to 0.
        Context context = this.getApplicationContext();
        // screen brightness as a percentage, -1 without a context
        SessionResult sessionResult = detector.startSession(sessionInfo, frameHeight, frameWidth, sensorOrientation,
                context != null
                ? (int) (Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1)
                / 255.0 * 100.0) : -1, CameraUtils.getDeviceInfo(this.getApplicationContext()), this.cameraFragment.getZoom(), this.cameraFragment.getFps(),
                this.getBrightnessThreshold(), this.getMinIso(), this.getMaxExposure(), this.getMaxIso(), this.getMinExposure());
        if (sessionResult != null) {
            List ovalAreas = sessionResult.ovalAreas;
            if (ovalAreas != null && ovalAreas.size() == 2) {
                // The scales map frame pixels to view pixels. For example, a view 1080 wide over a
                // frame 720 wide gives scaleX = 1.5.
                float scaleY = (float) this.cameraFragment.getViewHeight() / this.cameraFragment.getFrameHeight();
                float scaleX = (float) this.cameraFragment.getViewWidth() / this.cameraFragment.getFrameWidth();
                this.binding.faceAreaView.setOvalAreas(sessionResult.ovalAreas, scaleX, scaleY, this.cameraFragment.getViewWidth(), this.cameraFragment.getViewHeight());
                this.binding.faceAreaView.setStage(ProcessingStage.eFL_ProcessingStage_Normal);
                this.uiFragment.setOvalRect(this.binding.faceAreaView.getOvalRectF());
                List areas = sessionResult.ovalAreas;
                if (areas != null && areas.size() == 2) {
                    OvalArea outerArea = sessionResult.ovalAreas.get(1);
                    int sectors = sessionResult.sectorCount;
                    ViewGroup.LayoutParams layoutParams = this.binding.sectorView.getLayoutParams();
                    Point radius = outerArea.radius;
                    // The sector view is sized to the outer oval's diameter in view pixels. A
                    // radius.x of 200 at scaleX 1.5 gives a width of 600.
                    layoutParams.height = (int) (radius.y * 2 * scaleY);
                    layoutParams.width = (int) (radius.x * 2 * scaleX);
                    this.binding.sectorView.setLayoutParams(layoutParams);
                    this.binding.sectorView.setNumSectors(sectors);
                } else {
                    Logger.warn("Cannot set oval size for empty oval area list");
                }
                float viewScaleY = (float) this.cameraFragment.getViewHeight() / this.cameraFragment.getFrameHeight();
                float viewScaleX = (float) this.cameraFragment.getViewWidth() / this.cameraFragment.getFrameWidth();
                List shiftAreas = sessionResult.ovalAreas;
                if (shiftAreas != null && shiftAreas.size() == 2) {
                    RectF innerRect = FaceAreaView.mapOvalRect(this.binding.faceAreaView, sessionResult.ovalAreas.get(0), viewScaleX, viewScaleY, this.cameraFragment.getViewWidth(), this.cameraFragment.getViewHeight());
                    RectF outerRect = FaceAreaView.mapOvalRect(this.binding.faceAreaView, sessionResult.ovalAreas.get(1), viewScaleX, viewScaleY, this.cameraFragment.getViewWidth(), this.cameraFragment.getViewHeight());
                    float maxHeight = Math.max(innerRect.height(), outerRect.height());
                    // The larger of the two oval heights is centered in the face area, less the
                    // camera offset dimension. With height 2000, max oval 900 and offset 50, shift
                    // = 550 − 50 = 500, so the camera layout moves up 500 px and the bottom layout
                    // moves down 500 px.
                    float shift = (this.binding.faceAreaView.getHeight() - maxHeight) / 2.0F - this.getResources().getDimension(CameraPaddingRes.cameraOffset);
                    View cameraLayout = this.binding.cameraLayout;
                    double offset = shift;
                    cameraLayout.setY(-(float) Math.floor(offset));
                    this.binding.bottomLayout.setY((float) Math.floor(offset));
                } else {
                    Logger.warn("Cannot shift camera layout for empty oval area list");
                }
                this.binding.faceAreaView.initSectors(sessionResult.sectorCount);
                this.binding.faceAreaView.setNumSectors(sessionResult.sectorCount);
                // The argument is the sensor orientation counted in quarter turns; a 270° sensor
                // gives 3.
                this.binding.faceAreaView.setRotation(this.cameraFragment.getSensorOrientation() / 90);
                // A new encoder is made only when encoderReady is set. Each one writes under the
                // FaceVideo path in the app's files directory and is started with a callback
                // holding this session's id and sector count.
                if (!this.encoderReady) {
                    Logger.debug("Video encoder is not initialized");
                } else {
                    this.videoEncoder = new VideoEncoder(this, this.isVideoEnabled(), new File(this.getFilesDir(), "FaceVideo").getPath());
                    this.prepareRecording();
                    this.startEncoding();
                }
                // True is returned whether or not video encoding started.
                return true;
            }
        }
        return false;
    }

    /**
     * Receives each liveness event raised by this class, such as NEW_SESSION, SECTOR_CHANGED,
     * PROGRESS and the per-message events from updateState.
     */
    protected abstract void onSessionEvent(LivenessStatus status);

    @Override
    public void onProcessingStateChanged(byte[] bestFrame, int sector) {
        Logger.debug("Processing state changed");
        this.binding.faceAreaView.setFaceHoldStill(false);
        this.targetSector = sector;
        this.binding.faceAreaView.setTargetSector(sector);
    }

    /**
     * Must return JSON object text or null; onFrame parses it and, when it is not null, nests it
     * under "deviceOrientation".
     */
    protected abstract String getDeviceOrientation();

    protected abstract String getRequestId();

    protected abstract Float getMinExposure();

    /**
     * Sets finished after the platform finish, so onResume can finish again an activity that comes
     * back to the front.
     */
    @Override
    public final void finish() {
        super.finish();
        this.finished = true;
    }

    protected abstract Integer getMaxIso();

    protected abstract Integer getMinIso();

    protected abstract Float getMaxExposure();

    protected abstract Float getBrightnessThreshold();

    protected abstract boolean isVideoEnabled();

    protected abstract boolean isDualCamera();

    /**
     * Cancels through the SDK, stops the detector when one exists, sets RESULT_FIRST_USER and
     * completes the session; the platform's default back handling is not called.
     */
    @Override
    public void onBackPressed() {
        FaceSdk.getInstance().cancel(this);
        FaceDetector detector = this.faceDetector;
        if (detector != null) {
            detector.stop();
        }
        this.resultCode = RESULT_FIRST_USER;
        this.completeSession();
    }

    /**
     * When the intent reports no permission or no camera, the method shows the error view and
     * returns before any fragment, detector or uploader is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("onCreate in parent activity");
        super.onCreate(savedInstanceState);
        this.binding = ActivityBinding.inflate(this.getLayoutInflater());
        this.pendingVideos = new HashMap<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.getWindow().getDecorView().getRootView().setForceDarkAllowed(false);
        }
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(this.binding.getRoot());
        Intent intent = this.getIntent();
        if (intent != null) {
            CaptureConfiguration captureConfiguration = intent.getParcelableExtra("configuration");
            this.configuration = captureConfiguration;
            if (captureConfiguration != null) {
                this.cameraId = captureConfiguration.getCameraId();
                if (!this.configuration.isCopyrightVisible()) {
                    this.binding.copyrightView.setVisibility(View.GONE);
                }
            }
            if (!intent.getBooleanExtra("PermissionGranted", true)) {
                this.showError(CameraError.CAMERA_NO_PERMISSION);
                return;
            }
            if (!intent.getBooleanExtra("AnyCameraAvailable", true)) {
                this.showError(CameraError.CAMERA_NOT_AVAILABLE);
                return;
            }
        }
        // Uses the Camera API camera count, which is also the wrap-around bound in onSwapCamera.
        this.cameraCount = Camera.getNumberOfCameras();
        // With no configured camera, the first camera facing front is used. If there is none, the
        // id stays -1.
        if (this.cameraId == -1) {
            for (int index = 0; index < this.cameraCount; index++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(index, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    this.cameraId = index;
                    break;
                }
            }
        }
        this.binding.faceAreaView.setBackgroundOverlayTransparent(false);
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // After a recreation, the fragments are found again by their tags. Only a newly created
        // camera fragment receives the camera id argument and sets CameraUtils.selectedCameraId.
        this.cameraFragment = (CameraFragment) fragmentManager.findFragmentByTag("cameraFragmentTag");
        this.uiFragment = (UiFragment) fragmentManager.findFragmentByTag("uiTag");
        if (this.cameraFragment == null) {
            this.cameraFragment = new CameraFragment();
            CameraUtils.selectedCameraId = String.valueOf(this.cameraId);
            Bundle arguments = new Bundle();
            arguments.putInt("cameraID", this.cameraId);
            this.cameraFragment.setArguments(arguments);
            fragmentManager.beginTransaction().add(ContainerIds.cameraFragmentContainer, this.cameraFragment, "cameraFragmentTag").commit();
        }
        if (this.uiFragment == null) {
            if (this.configuration.getUiFragmentClass() != null) {
                try {
                    // The configured UI class needs a public no-argument constructor. If creating
                    // it fails, the error is logged and DefaultUi is used.
                    this.uiFragment = this.configuration.getUiFragmentClass().getConstructor().newInstance();
                } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException exception) {
                    Logger.error(exception);
                }
            }
            if (this.uiFragment == null) {
                this.uiFragment = new DefaultUi();
            }
            fragmentManager.beginTransaction().add(ContainerIds.uiFragmentContainer, this.uiFragment, "uiTag").commit();
        }
        // The detector takes this activity as its listener, so its callbacks arrive in the
        // FaceCaptureListener methods above.
        this.faceDetector = new FaceDetector(this.getApplicationContext(), this);
        this.retryCount = 0;
        this.cameraFragment.setAutoFocus(true);
        this.cameraFragment.setPreviewSize(1280, 720);
        this.cameraFragment.setCameraMode(3);
        // The holder's get may return null, and the string lookups below then receive a null
        // session holder.
        if (FaceSdk.getInstance().getSessionHolder() != null) {
            this.sessionHolder = FaceSdk.getInstance().getSessionHolder().get();
        }
        this.binding.labels.titleText.setText(FaceSdk.getInstance().getString(this, this.sessionHolder, ResourceKeys.processingTitle));
        this.binding.labels.subtitleText.setText(FaceSdk.getInstance().getString(this, this.sessionHolder, ResourceKeys.processingSubtitle));
        this.binding.labels.hintText.setText(FaceSdk.getInstance().getString(this, this.sessionHolder, ResourceKeys.processingHint));
        this.binding.labels.statusText.setText(FaceSdk.getInstance().getString(this, this.sessionHolder, ResourceKeys.processingStatus));
        this.binding.labels.noteText.setText(FaceSdk.getInstance().getString(this, this.sessionHolder, ResourceKeys.processingNote));
        this.binding.labels.footerText.setText(FaceSdk.getInstance().getString(this, this.sessionHolder, ResourceKeys.processingFooter));
        this.binding.sectorView.setZOrderOnTop(true);
        // An intent serviceUrl extra overrides the SDK's url, and the built-in default is used
        // only when the result is still null.
        String serviceUrl = FaceSdk.getInstance().serviceUrl;
        if (intent != null && intent.hasExtra("serviceUrl")) {
            // An intent without the extra keeps the SDK url; the fallback below applies when
            // neither has one.
            serviceUrl = intent.getStringExtra("serviceUrl");
        }
        if (serviceUrl == null) {
            serviceUrl = "https://faceapi.example";
        }
        // Listeners are set only from references that exist, and a cleared reference passes null.
        // The built client becomes the uploader used by sendLivenessVideo.
        ServiceClient serviceClient = new ServiceClient(serviceUrl);
        Reference<ServiceListener> serviceListenerRef = FaceSdk.getInstance().serviceListenerRef;
        if (serviceListenerRef != null) {
            serviceClient.setServiceListener(serviceListenerRef.get());
        }
        Reference<ResponseListener> responseListenerRef = FaceSdk.getInstance().responseListenerRef;
        if (responseListenerRef != null) {
            serviceClient.setResponseListener(responseListenerRef.get());
        }
        this.uploader = serviceClient.build();
        this.observeCustomization();
    }

    /**
     * Removes every pending message and callback from mainHandler and stops the detector if
     * onCreate got far enough to create one.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.mainHandler.removeCallbacksAndMessages(null);
        FaceDetector detector = this.faceDetector;
        if (detector != null) {
            detector.stop();
        }
    }

    @Override
    protected void onPause() {
        Logger.debug("onPause in base activity");
        super.onPause();
        this.binding.sectorView.stopAnimation();
        // Writes back the window brightness saved in onResume, so any brightness change made while
        // capturing does not outlast the pause.
        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        layoutParams.screenBrightness = this.screenBrightness;
        this.getWindow().setAttributes(layoutParams);
    }

    @Override
    protected void onResume() {
        Logger.debug("onResume in base activity");
        super.onResume();
        // A finished activity is finished again on resume instead of restarting capture.
        if (this.finished) {
            this.finish();
            return;
        }
        Logger.debug("screen brightness");
        // The current window brightness is saved at each resume; onPause and applyLightState use
        // this saved value.
        this.screenBrightness = this.getWindow().getAttributes().screenBrightness;
    }

}
