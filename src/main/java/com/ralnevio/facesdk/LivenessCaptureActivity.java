/*
 * Runs a face liveness capture screen. It shows a themed onboarding panel, asks the face service
 * to prepare a session, and starts capture once camera permission has been granted and session
 * info has arrived, in either order. It then submits the best detected frame and reports the
 * outcome. Results pass through currentResult into notifyResults or a cancel path; these hand the
 * result to the SDK-wide result listener and clear the listeners, the in-progress flag and the
 * configuration in the shared state. Failed attempts can show hints and allow a retry, counted by
 * sectorCount against the configured limit. Accelerometer and magnetometer readings keep the
 * device orientation current for getDeviceOrientation.
 */
package com.ralnevio.facesdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import da.ContainerIds;
import da.ResourceKeys;

import fa.CameraUtils;
import core.DetectionResult;
import core.FaceApi;
import core.FaceApiFactory;
import fa.ProcessingStage;
import fa.SessionInfo;

import utils.BitmapUtils;
import ba.Logger;

import callbacks.ResultListener;
import callbacks.SessionListener;

import config.CaptureResult;
import config.SessionConfig;

import ka.CameraError;
import enums.ColorKey;
import enums.DimensionKey;
import ka.ErrorCode;
import enums.LivenessResult;
import ka.LivenessStatus;
import enums.SessionStep;
import enums.TextKey;

import errors.SdkError;

import ui.DefaultStageFragment;
import ui.LivenessListener;
import ui.StageFragment;

import notification.ResultWrapper;

import results.SessionResult;
import results.SessionResultBuilder;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class LivenessCaptureActivity extends FaceCaptureActivity2 implements SensorEventListener, LivenessListener {
    /**
     * Raw x, y and z readings copied in onSensorChanged. orientationAngles receives azimuth, pitch
     * and roll in radians from SensorManager.getOrientation; all three stay zero until sensor
     * events arrive.
     */
    private final float[] accelerometerValues = new float[3];
    private final float[] magnetometerValues = new float[3];
    private final float[] orientationAngles = new float[3];
    /**
     * Set true only after a session starts, and cleared by a detection result or a cancel. onPause
     * acts only while it is true, and so does stopLiveness, which does not clear it.
     */
    private boolean livenessRunning;
    FaceApi faceApi;
    private SensorManager sensorManager;
    private StageFragment stageFragment;
    /**
     * Result handed to clients and listeners. It stays null until a detection result, a camera
     * error or a background build assigns it, and the cancel paths build a CANCELLED result when
     * it is still null.
     */
    private SessionResult currentResult;
    /**
     * Best frame from the latest processing stage. buildResult decodes and rotates it into the
     * single image of a built result.
     */
    private byte[] lastFrame;
    /**
     * True from face submission until its result is handled. onDetectionResult drops results that
     * arrive while it is false, such as after a cancel or after hints are shown.
     */
    private boolean resultPending;
    /**
     * True once camera permission is granted, and reset on every pause. onSessionInfo starts
     * capture only while it is true; otherwise onCameraPermission starts capture when permission
     * arrives after the session.
     */
    private boolean sessionStarted;

    /**
     * Runs just before each session start, so a previous attempt's result and frame cannot be
     * carried into the new one.
     */
    private void setDefaultValues() {
        Logger.info("Set up default values");
        useDetector = true;
        faceDetector.reset();
        currentResult = null;
        lastFrame = null;
    }

    /**
     * Does nothing unless capture is running. It stops both animations, then builds a
     * PROCESSING_TIMEOUT result in the background; showTimeoutResult decides between offering a
     * retry and delivering that result.
     */
    private void stopLiveness() {
        if (!livenessRunning) return;
        Logger.info("Stop liveness");
        binding.overlayView.stop();
        binding.progressView.stop();
        executeInBackground(ErrorCode.PROCESSING_TIMEOUT, this::showTimeoutResult);
    }

    /**
     * Theme observer. It runs each time the theme LiveData publishes while it is registered, and
     * it is removed once the user starts or closes the onboarding.
     */
    private void applyOnboardingStyle(CaptureResult theme) {
        binding.onboardingLayout.getRoot().setBackgroundColor(theme.getColor(ColorKey.ONBOARDING_SCREEN_BACKGROUND, getResources()));
        theme.applyButtonImage(binding.onboardingLayout.closeButton, getResources(), DimensionKey.ONBOARDING_SCREEN_CLOSE_BUTTON);
        theme.applyBackground(binding.onboardingLayout.startButton, getResources(), ColorKey.ONBOARDING_SCREEN_START_BUTTON_BACKGROUND);
        binding.onboardingLayout.startButton.setTextColor(theme.getColor(ColorKey.ONBOARDING_SCREEN_START_BUTTON_TITLE, getResources()));
        theme.applyText(TextKey.ONBOARDING_SCREEN_START_BUTTON, this, binding.onboardingLayout.startButton);
        theme.applyLabel(TextKey.ONBOARDING_SCREEN_TITLE_LABEL, this, binding.onboardingLayout.titleLabel);
        theme.applyLabel(TextKey.ONBOARDING_SCREEN_MESSAGE_LABEL, this, binding.onboardingLayout.messageLabel);
        // The illumination, accessories and camera-level labels reuse the message label's text key
        // for styling, and below they also share its text colour.
        theme.applyLabel(TextKey.ONBOARDING_SCREEN_MESSAGE_LABEL, this, binding.onboardingLayout.illuminationLabel);
        theme.applyLabel(TextKey.ONBOARDING_SCREEN_MESSAGE_LABEL, this, binding.onboardingLayout.accessoriesLabel);
        theme.applyLabel(TextKey.ONBOARDING_SCREEN_MESSAGE_LABEL, this, binding.onboardingLayout.cameraLevelLabel);
        binding.onboardingLayout.titleLabel.setTextColor(theme.getColor(ColorKey.ONBOARDING_SCREEN_TITLE_LABEL_TEXT, getResources()));
        int labelText = theme.getColor(ColorKey.ONBOARDING_SCREEN_MESSAGE_LABEL_TEXT, getResources());
        binding.onboardingLayout.messageLabel.setTextColor(labelText);
        binding.onboardingLayout.illuminationLabel.setTextColor(labelText);
        binding.onboardingLayout.accessoriesLabel.setTextColor(labelText);
        binding.onboardingLayout.cameraLevelLabel.setTextColor(labelText);
        theme.applyImage(binding.onboardingLayout.illuminationImage, getResources(), DimensionKey.ONBOARDING_SCREEN_ILLUMINATION);
        theme.applyImage(binding.onboardingLayout.accessoriesImage, getResources(), DimensionKey.ONBOARDING_SCREEN_ACCESSORIES);
        theme.applyImage(binding.onboardingLayout.cameraLevelImage, getResources(), DimensionKey.ONBOARDING_SCREEN_CAMERA_LEVEL);
    }

    /**
     * Used by stopLiveness and the cancel paths.
     */
    private void executeInBackground(ErrorCode code, Runnable successCallback) {
        // Each call creates a new single-thread executor, so decoding and rotating a frame stays
        // off the main thread; it is shut down so that its thread ends after the build.
        // successCallback is posted back to the main thread only after currentResult has been
        // assigned.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> buildResult(code, successCallback));
        executor.shutdown();
    }

    /**
     * Runs on the background executor. It reads lastFrame once into a local, so a frame assigned
     * meanwhile by onProcessingStateChanged cannot be mixed into the decode. For example, a
     * 1280×960 preview rotated by 90 degrees becomes a 960×1280 bitmap. When there is no frame,
     * frames stays null.
     */
    private void buildResult(ErrorCode code, Runnable successCallback) {
        SessionResultBuilder builder = new SessionResultBuilder();
        final String requestId = getRequestId();
        Bitmap[] frames = null;
        // The session is still null if the user cancels before the session info arrives, so the
        // result then carries no session key.
        final String sessionKey = session == null ? null : session.sessionKey;
        final SdkError error = new SdkError(code);
        final byte[] frame = lastFrame;
        if (frame != null) {
            final int width = cameraFragment.getPreviewWidth();
            final int height = cameraFragment.getPreviewHeight();
            final int rotation = cameraFragment.getRotation();
            Bitmap bmp = BitmapUtils.decodeFrame(frame, width, height);
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            frames = new Bitmap[]{Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true)};
        }
        currentResult = builder.setSessionData(requestId, sessionKey, error, frames).build();
        // Posting the callback only after the assignment lets callbacks such as
        // notifyCurrentResult read the finished result on the main thread.
        mainHandler.post(successCallback);
    }

    /**
     * Removes the theme observer first, so styling stops before the close path runs.
     */
    private void onCloseClick(Observer<CaptureResult> theme, View v) {
        FaceSdk.getState().getViewModel().getResults().removeObserver(theme);
        onCloseClicked();
    }

    /**
     * If a result already exists, it is delivered synchronously and the shared state is cleared,
     * without calling finish here. Otherwise a CANCELLED result is built in the background and
     * delivered by notifyCancelled.
     */
    private void cancelByBackButton() {
        Logger.info("Cancel process by back button");
        resultPending = false;
        livenessRunning = false;
        if (currentResult != null) {
            FaceSdkState state = FaceSdk.getState();
            SessionResult result = currentResult;
            ResultListener listener = state.resultListener;
            if (listener != null) {
                listener.onResult(result);
            }
            state.resultListener = null;
            state.sessionListener = null;
            state.inProgress = false;
            state.configuration = null;
        } else executeInBackground(ErrorCode.CANCELLED, this::notifyCancelled);
    }

    /**
     * Unlike the back-button path, an existing result goes through notifyResults, which may finish
     * the screen. The detector abort runs immediately, before any background-built result is
     * delivered.
     */
    private void cancelProcess() {
        Logger.info("Cancel process");
        resultPending = false;
        livenessRunning = false;
        if (currentResult != null)
            notifyResults(currentResult);
        else executeInBackground(ErrorCode.CANCELLED, this::notifyCurrentResult);
        if (useDetector) faceDetector.abort();
    }

    /**
     * Delivers the result, then clears the listeners, so a later delivery attempt in this activity
     * finds no listener to call.
     */
    private void finishWithResult(SessionResult result) {
        unregisterObserver();
        FaceSdkState state = FaceSdk.getState();
        ResultListener listener = state.resultListener;
        if (listener != null) {
            listener.onResult(result);
        }
        state.resultListener = null;
        state.sessionListener = null;
        state.inProgress = false;
        state.configuration = null;
        finish();
    }

    /**
     * Sends status events to the session listener. They are dropped silently when no listener is
     * set, for example after a finishing path has cleared the state.
     */
    protected static void notifyClient(LivenessStatus status, SessionResult result) {
        Logger.info("NotifyClient " + status);
        ResultWrapper notification = new ResultWrapper.Builder().setData(status, result).build();
        SessionListener listener = FaceSdk.getState().sessionListener;
        if (listener != null) {
            listener.onStatusChanged(notification);
        }
    }

    /**
     * Ignored once the activity has finished. A PASSED result shows the success stage and sends
     * SUCCESS, then finishes one second later, but only when the configured steps do not include
     * SUCCESS_STEP. Every other result is delivered and the screen finishes at once.
     */
    private void notifyResults(SessionResult result) {
        if (finished) {
            Logger.info("Notify with results to already finished activity");
            return;
        }
        Logger.info("Notify with results, liveness: " + result.getLivenessResult() + ", error: " + (result.getError() == null ? "no error" : result.getError().getMessage()));
        if (result.getLivenessResult() == LivenessResult.PASSED && !Arrays.asList(((SessionConfig) configuration).getSteps()).contains(SessionStep.SUCCESS_STEP)) {
            stageFragment.onSuccess();
            notifyClient(LivenessStatus.SUCCESS, result);
            long TIMEOUT = 1000;
            // The Handler binds to the calling thread's looper. Callers here run on the main
            // thread, so finishWithResult runs there after the 1000 ms delay.
            new Handler().postDelayed(() -> finishWithResult(result), TIMEOUT);
        } else {
            unregisterObserver();
            FaceSdkState state = FaceSdk.getState();
            ResultListener listener = state.resultListener;
            if (listener != null) {
                listener.onResult(result);
            }
            state.resultListener = null;
            state.sessionListener = null;
            state.inProgress = false;
            state.configuration = null;
            finish();
        }
    }

    /**
     * Posted after buildResult has built a CANCELLED result. It delivers that result and clears
     * the state but does not finish the activity.
     */
    private void notifyCancelled() {
        FaceSdkState state = FaceSdk.getState();
        SessionResult result = currentResult;
        ResultListener listener = state.resultListener;
        if (listener != null) {
            listener.onResult(result);
        }
        state.resultListener = null;
        state.sessionListener = null;
        state.inProgress = false;
        state.configuration = null;
    }

    /**
     * Reads currentResult when it runs, so it sees the value buildResult assigned just before
     * posting it.
     */
    private void notifyCurrentResult() {
        notifyResults(currentResult);
    }

    /**
     * Posted one second after a stage change. It clears detectionCompleted and resumes the
     * detector for the next stage.
     */
    private void resumeAfterStage() {
        detectionCompleted = false;
        faceDetector.resume();
    }

    /**
     * Registering this listener makes the onboarding root clickable, so taps on the panel are
     * consumed there.
     */
    private static void onBackgroundClick(View v) {
    }

    /**
     * canRetry increments sectorCount even when the activity has already finished, so every call
     * uses one attempt. The retry branch shows two fixed hint steps and swaps the camera and hint
     * containers for the result container. With no retries left, the timeout result is delivered
     * as final.
     */
    private void showTimeoutResult() {
        if (canRetry()) {
            Logger.info("Show result by timeout");
            int[] hints = new int[]{ResourceKeys.firstStep, ResourceKeys.secondStep};
            if (finished) {
                Logger.info("Skip show liveness results when activity has finished");
                return;
            }
            notifyClient(LivenessStatus.FAILED, currentResult);
            resultPending = false;
            stageFragment.showResult(hints);
            binding.cameraContainer.setVisibility(View.INVISIBLE);
            binding.hintContainer.setVisibility(View.INVISIBLE);
            binding.resultContainer.setVisibility(View.VISIBLE);
        } else {
            notifyResults(currentResult);
        }
    }

    @Override
    final protected void showError(CameraError error) {
        super.showError(error);
        ErrorCode code = ErrorCode.CAMERA_NO_PERMISSION;
        if (error == CameraError.CAMERA_NOT_AVAILABLE) code = ErrorCode.CAMERA_NOT_AVAILABLE;
        currentResult = new SessionResultBuilder().setError(new SdkError(code)).build();
    }

    @Override
    final protected void onSessionEvent(LivenessStatus status) {
        notifyClient(status, currentResult);
    }

    /**
     * Same sequence as onCloseClicked: the result is settled before the parent close handling
     * runs.
     */
    public final void onCancelClicked() {
        Logger.info("Click on cancel button in liveness activity");
        cancelProcess();
        super.onCloseClicked();
    }

    /**
     * Clearing the session means the next onSessionInfo stores fresh session info and starts
     * capture if permission is still held. The containers are switched back from the result view
     * to the camera view.
     */
    public final void restartLiveness() {
        notifyClient(LivenessStatus.RETRY, currentResult);
        Logger.info("Restart liveness session");
        livenessState = 0;
        uiFragment.setCaptureEnabled(true);
        binding.overlayView.reset();
        session = null;
        notifyClient(LivenessStatus.PREPARING, currentResult);
        String requestId = getRequestId();
        // If the brightness setting is missing, getInt returns -1, and -1 / 255 × 100 ≈ -0.39
        // truncates to 0. A setting of 128 gives 50.
        Context applicationContext = getApplicationContext();
        // Screen brightness scaled to percent, -1 without a context
        faceApi.prepare(requestId, applicationContext != null
                ? (int) (Settings.System.getInt(applicationContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1)
                / 255.0 * 100.0) : -1, CameraUtils.getCameraInfo(getApplicationContext()));
        binding.cameraContainer.setVisibility(View.VISIBLE);
        binding.hintContainer.setVisibility(View.VISIBLE);
        binding.resultContainer.setVisibility(View.INVISIBLE);
        binding.overlayView.invalidate();
    }

    @Override
    public final void onFrameFailed() {
        notifyResults(new SessionResultBuilder()
                .setError(new SdkError(ErrorCode.PROCESSING_FRAME_FAILED))
                .build());
    }

    @Override
    public final void onFaceDetected(String bestFrameBase64, byte[] bestFrameRaw, String requestId) {
        super.onFaceDetected(bestFrameBase64, bestFrameRaw, requestId);
        Logger.info("face detection complete");
        uiFragment.showProcessing();
        notifyClient(LivenessStatus.PROCESSING, currentResult);
        stageFragment.onProcessing();
        resultPending = true;
        faceApi.setFrameListener(FaceSdk.getState().cameraSource);
        faceApi.setDetectionListener(new WeakReference<>(this::onDetectionResult));
        faceApi.submitFace(getApplicationContext(), bestFrameBase64, bestFrameRaw, requestId, session.sessionKey, session.requestId);
    }

    @Override
    protected final String getDeviceOrientation() {
        if (orientationAngles == null) return null;
        JSONObject orientation = new JSONObject();
        try {
            orientation.put("yaw", Math.toDegrees(orientationAngles[0]));
            orientation.put("pitch", -Math.toDegrees(orientationAngles[1]));
            orientation.put("roll", Math.toDegrees(orientationAngles[2]));
            return orientation.toString();
        } catch (JSONException e) {
            Logger.error(e);
        }
        return null;
    }

    @Override
    protected final String getRequestId() {
        String requestId = ((SessionConfig) configuration).getRequestId();
        return requestId == null ? session == null ? null : session.requestId : requestId;
    }

    @Override
    protected final Float getMinExposure() {
        return null;
    }

    @Override
    protected final Integer getMaxIso() {
        return null;
    }

    @Override
    public final void onFaceDetectionFailed(byte[] bestFrame, String requestId) {
        super.onFaceDetectionFailed(bestFrame, requestId);
        Logger.info("timeout from Core");
        livenessState = 2;
        stopLiveness();
        onAbort(bestFrame, requestId);
    }

    @Override
    protected final Integer getMinIso() {
        return null;
    }

    @Override
    public final void onCameraPermission(boolean hasPermission) {
        super.onCameraPermission(hasPermission);
        // Without permission, super has finished the screen: the listener gets the error and no
        // session starts.
        if (!hasPermission) {
            finishWithResult(new SessionResultBuilder().setError(new SdkError(ErrorCode.CAMERA_NO_PERMISSION)).build());
            return;
        }
        sessionStarted = true;
        uiFragment.setStatus(View.INVISIBLE);
        if (session != null) {
            setDefaultValues();
            if (!super.startNewSession()) {
                SessionResult result = new SessionResultBuilder()
                        .setError(new SdkError(ErrorCode.SESSION_START_FAILED))
                        .build();
                unregisterObserver();
                FaceSdkState state = FaceSdk.getState();
                ResultListener listener = state.resultListener;
                if (listener != null) {
                    listener.onResult(result);
                }
                state.resultListener = null;
                state.sessionListener = null;
                state.inProgress = false;
                state.configuration = null;
                finish();
            } else {
                detectionCompleted = false;
                livenessRunning = true;
                uiFragment.startLiveness(FaceSdk.getState().createSessionParams(getApplicationContext(), apiKey, ResourceKeys.sessionType));
            }
        }
    }

    @Override
    protected final Float getMaxExposure() {
        return null;
    }

    @Override
    public final void onAbort(byte[] frame, String requestId) {
        Logger.info("Abort operation called");
        binding.overlayView.stop();
        binding.progressView.stop();
        // Both a frame and a request id are needed to resubmit. Otherwise the abort only stops the
        // overlay and the progress animations.
        if (frame != null && requestId != null) {
            String sessionKey = session.sessionKey;
            String queuedVideo = pendingVideos.get(sessionKey);
            if (queuedVideo != null) sendLivenessVideo(sectorCount, queuedVideo);
            else pendingVideos.put(sessionKey, sessionKey);
            faceApi.setFrameListener(FaceSdk.getState().cameraSource);
            faceApi.submitFace(getApplicationContext(), null, frame, requestId, session.sessionKey, session.requestId);
            return;
        }
        Logger.warn("Request body or public key is null");
    }

    @Override
    protected final Float getBrightnessThreshold() {
        return null;
    }

    @Override
    public final void onCloseClicked() {
        Logger.info("Click on close button in liveness activity");
        cancelProcess();
        super.onCloseClicked();
    }

    @Override
    protected final boolean isVideoEnabled() {
        return false;
    }

    @Override
    protected final boolean isDualCamera() {
        return true;
    }

    @Override
    final protected void unregisterObserver() {
        super.unregisterObserver();
        if (stageFragment != null) stageFragment.onStopped();
    }

    @Override
    protected final boolean startNewSession() {
        throw null;
    }

    @Override
    public final void onProcessingStateChanged(byte[] bestFrame, int sector) {
        super.onProcessingStateChanged(bestFrame, sector);
        Logger.info("Moved to new stage");
        notifyClient(LivenessStatus.NEXT_STAGE, currentResult);
        lastFrame = bestFrame;
        binding.overlayView.setStage(ProcessingStage.eFL_ProcessingStage_Near);
        uiFragment.showProcessing();
        uiFragment.setCaptureEnabled(false);
        detectionCompleted = true;
        long TIMEOUT = 1000;
        mainHandler.postDelayed(this::resumeAfterStage, TIMEOUT);
    }

    /**
     * Each call uses one attempt. A limit of zero or less allows unlimited retries. With a limit
     * of 2 and sectorCount starting at 0, the first two calls return true and the third, at 3,
     * returns false.
     */
    private boolean canRetry() {
        boolean canRetry = true;
        sectorCount++;
        int retryLimit = ((SessionConfig) configuration).getRetryLimit();
        if (retryLimit > 0) canRetry = sectorCount <= retryLimit;
        Logger.info("Do user has ability to retry: " + canRetry);
        return canRetry;
    }

    /**
     * livenessRunning is cleared first, so a later onPause does not stop the session again. The
     * queued-video handling mirrors onAbort but is keyed by the result's request id.
     */
    final private void onDetectionResult(DetectionResult sdkResult) {
        livenessRunning = false;
        if (!resultPending) return;
        String requestId = sdkResult.getResult().getRequestId();
        String queuedVideo = pendingVideos.get(requestId);
        if (queuedVideo != null) sendLivenessVideo(sectorCount, queuedVideo);
        else pendingVideos.put(requestId, requestId);
        if (finished) {
            Logger.info("Activity has already finished");
            return;
        }
        currentResult = sdkResult.getResult();
        // The short-circuit means a final result never calls canRetry, so it does not use up an
        // attempt.
        if (sdkResult.isFinal() || !canRetry()) notifyResults(currentResult);
        else {
            int[] hints = sdkResult.getHints();
            if (finished) {
                Logger.info("Skip show liveness results when activity has finished");
                return;
            }
            notifyClient(LivenessStatus.FAILED, currentResult);
            resultPending = false;
            stageFragment.showResult(hints);
            binding.cameraContainer.setVisibility(View.INVISIBLE);
            binding.hintContainer.setVisibility(View.INVISIBLE);
            binding.resultContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Session errors go straight to notifyResults. Otherwise the session is stored, and capture
     * starts only if camera permission already set sessionStarted.
     */
    final private void onSessionInfo(SessionInfo result) {
        if (result.error != null) {
            SessionResult sessionResult = new SessionResultBuilder().setError(result.error).build();
            notifyResults(sessionResult);
            return;
        }
        session = result;
        if (sessionStarted) {
            setDefaultValues();
            if (!super.startNewSession()) {
                SessionResult sessionResult = new SessionResultBuilder()
                        .setError(new SdkError(ErrorCode.SESSION_START_FAILED))
                        .build();
                unregisterObserver();
                FaceSdkState state = FaceSdk.getState();
                ResultListener listener = state.resultListener;
                if (listener != null) {
                    listener.onResult(sessionResult);
                }
                state.resultListener = null;
                state.sessionListener = null;
                state.inProgress = false;
                state.configuration = null;
                finish();
            } else {
                detectionCompleted = false;
                livenessRunning = true;
                uiFragment.startLiveness(FaceSdk.getState().createSessionParams(getApplicationContext(), apiKey, ResourceKeys.sessionType));
            }
        }
    }

    @Override
    final protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String serviceUrl = FaceSdk.getState().serviceUrl;
        if (intent != null) {
            if (intent.hasExtra("serviceUrl")) serviceUrl = intent.getStringExtra("serviceUrl");
            if (!intent.getBooleanExtra("PermissionGranted", true)
                    || !intent.getBooleanExtra("AnyCameraAvailable", true))
                return;
        }
        if (serviceUrl == null) {
            serviceUrl = "https://api.example";
        }
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        faceApi = FaceApiFactory.create(serviceUrl, FaceSdk.getState().cameraSource, new WeakReference<>(this::onSessionInfo));
        // Requests a 1280×960 preview, which buildResult later uses to decode stored frames.
        cameraFragment.setPreviewSize(1280, 960);
        Context context = getApplicationContext();
        PackageManager manager = context.getPackageManager();
        try {
            // Builds the app version string as name and code, for example "2.1 (42)". A missing
            // package is only printed and leaves these values unset.
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            String versionName = info.versionName;
            String versionCode = String.valueOf(info.versionCode);
            CameraUtils.packageName = context.getPackageName();
            CameraUtils.appVersion = versionName + " (" + versionCode + ")";
        } catch (PackageManager.NameNotFoundException exception) {
            exception.printStackTrace();
        }
        CameraUtils.cameraCapabilities = getCameraCapabilities();
        CameraUtils.deviceInfo = CameraUtils.buildDeviceInfo(context);
        // Location is read only when the configuration enables it, a provider exists and either
        // fine or coarse permission is granted. Only the last known fix is taken, and no updates
        // are requested.
        if (((SessionConfig) configuration).isLocationEnabled()) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            String provider = locationManager.getBestProvider(criteria, false);
            if (provider != null) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null) CameraUtils.location = location;
                }
            }
        }
        showOnboarding();
        // A custom stage fragment class must have a public no-argument constructor. Any reflection
        // failure is logged and falls back to DefaultStageFragment.
        if (((SessionConfig) configuration).getStageFragmentClass() != null)
            try {
                stageFragment = ((SessionConfig) configuration).getStageFragmentClass().getConstructor().newInstance();
            } catch (NoSuchMethodException | IllegalAccessException | InstantiationException |
                     InvocationTargetException exception) {
                Logger.error(exception);
            }

        if (stageFragment == null) stageFragment = new DefaultStageFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(ContainerIds.innerUIContainer, stageFragment)
                .commit();
        binding.overlayView.start();
    }

    /**
     * The theme observer is tied to this activity's lifecycle. When the configured steps include
     * ONBOARDING_STEP, the start button is clicked programmatically, so onStartClick runs
     * immediately. go_button_state is written as true only the first time.
     */
    private void showOnboarding() {
        final boolean skipOnboarding = Arrays.asList(((SessionConfig) configuration).getSteps()).contains(SessionStep.ONBOARDING_STEP);
        SharedPreferences prefs = getSharedPreferences("FaceSDK", Context.MODE_PRIVATE);
        boolean goButtonState = prefs.getBoolean("go_button_state", false);
        if (!goButtonState) prefs.edit().putBoolean("go_button_state", true).apply();
        Observer<CaptureResult> theme = this::applyOnboardingStyle;
        FaceSdk.getState().getViewModel().getResults().observe(this, theme);
        binding.onboardingLayout.getRoot().setVisibility(View.VISIBLE);
        binding.onboardingLayout.getRoot().setOnClickListener(LivenessCaptureActivity::onBackgroundClick);
        binding.onboardingLayout.closeButton.setOnClickListener((v) -> onCloseClick(theme, v));
        binding.onboardingLayout.startButton.setOnClickListener((v) -> onStartClick(theme, v));
        if (skipOnboarding) binding.onboardingLayout.startButton.performClick();
    }

    /**
     * Sends START and PREPARING, removes the theme observer and asks the service to prepare. The
     * session info returns later through onSessionInfo.
     */
    final private void onStartClick(Observer<CaptureResult> theme, View v) {
        notifyClient(LivenessStatus.START, currentResult);
        binding.onboardingLayout.getRoot().setVisibility(View.INVISIBLE);
        FaceSdk.getState().getViewModel().getResults().removeObserver(theme);
        notifyClient(LivenessStatus.PREPARING, currentResult);
        String requestId = getRequestId();
        Context applicationContext = getApplicationContext();
        // Screen brightness scaled to percent, -1 without a context
        faceApi.prepare(requestId, applicationContext != null
                ? (int) (Settings.System.getInt(applicationContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1)
                / 255.0 * 100.0) : -1, CameraUtils.getCameraInfo(getApplicationContext()));
    }

    @Override
    final protected void onDestroy() {
        super.onDestroy();
        if (faceApi != null) faceApi.release();
    }

    @Override
    final protected void onPause() {
        super.onPause();
        sessionStarted = false;
        if (sensorManager != null) sensorManager.unregisterListener(this);
        if (!livenessRunning) return;
        Logger.info("Stop liveness by timeout");
        if (useDetector) {
            Logger.info("Abort face detector module");
            faceDetector.abort();
        } else resetDetection();
        livenessState = 3;
        stopLiveness();
        releaseResources();
    }

    @Override
    final protected void onResume() {
        super.onResume();
        if (sensorManager == null) return;
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null)
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
        Sensor magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (magneticField != null)
            sensorManager.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    final public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            System.arraycopy(event.values, 0, accelerometerValues, 0, accelerometerValues.length);
        else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            System.arraycopy(event.values, 0, magnetometerValues, 0, magnetometerValues.length);
        float[] rotationMatrix = new float[9];
        SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magnetometerValues);
        SensorManager.getOrientation(rotationMatrix, orientationAngles);
    }

    @Override
    final public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    final public void onBackPressed() {
        super.onBackPressed();
        cancelByBackButton();
        unregisterObserver();
    }
}
