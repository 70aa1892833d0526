/*
 * Runs a face capture screen on top of FaceCaptureActivity2, supplying fixed camera tuning values
 * and turning each capture callback into one result passed to finishWithResult. On create it reads
 * the recordLiveness flag from the intent and installs a CameraFragment. Once camera permission is
 * reported it starts a session. A detected face is decoded on a worker thread and then posted back
 * to the main handler. Detection failure and timeout end with TIMEOUT. Close and back return the
 * error that showError stored in fallbackResult, or CANCEL if none was stored.
 */
package com.ralnevio.facesdk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import ba.Logger;

import da.ContainerIds;

import fa.BitmapLoader;
import y9.CameraFragment;

import ha.SessionConfiguration;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ka.CameraError;
import ka.ErrorCode;
import ka.ImageType;
import ka.LivenessStatus;

import la.ErrorInfo;

import oa.CaptureResult;

import pa.ResultBuilder;
import pa.ResultBuilderFactory;

public final class FaceCaptureActivity extends FaceCaptureActivity2 {
    // Result prepared on a camera error, returned when the user closes the screen
    private ResultBuilder fallbackResult;

    /**
     * Runs on the executor thread made in onFaceDetected, so the bitmap decode stays off the main
     * thread.
     */
    private void processCapturedImage(final String image) {
        final Bitmap bitmap = BitmapLoader.loadBitmap(image);
        final CaptureResult captureResult = new CaptureResult(
                ImageType.LIVE,
                bitmap
        );
        // The result is posted to mainHandler so that finishWithResult runs on the main thread
        // rather than on the worker.
        mainHandler.post(() -> sendFaceResult(captureResult));
    }

    /**
     * Метод отправки результата владельцу виджета
     * @param result модель результата
     */
    private void sendFaceResult(final CaptureResult result) {
        Logger.info("Notify client with face results");
        this.finishWithResult(
                new ResultBuilderFactory()
                        .withImage(result)
                        .build()
        );
    }

    @Override
    protected final void showError(CameraError error) {
        super.showError(error);
        // Any error other than CAMERA_NOT_AVAILABLE is reported as CAMERA_NO_PERMISSION. The
        // screen is not finished here; the stored result is used only when the user closes the
        // screen or presses back.
        ErrorCode errorCode = ErrorCode.CAMERA_NO_PERMISSION;
        if (error == CameraError.CAMERA_NOT_AVAILABLE) {
            errorCode = ErrorCode.CAMERA_NOT_AVAILABLE;
        }
        this.fallbackResult = new ResultBuilderFactory()
                .withError(new ErrorInfo(errorCode))
                .build();

    }

    @Override
    protected final void onSessionEvent(LivenessStatus status) {
        // not implemented
    }

    @Override
    public final void onFaceDetected(final String image, final byte[] frame, final String requestId) {
        // The frame and requestId are only passed to super; just the image string is used for the
        // result.
        super.onFaceDetected(image, frame, requestId);
        // The detector is reset before processing starts. Each detection creates a new
        // single-thread executor for the decode, shut down so that its thread ends after it.
        faceDetector.reset();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(
                () -> this.processCapturedImage(image)
        );
        executor.shutdown();
    }

    @Override
    protected final String getDeviceOrientation() {
        return null;
    }

    @Override
    protected final String getRequestId() {
        return UUID.randomUUID().toString();
    }

    @Override
    protected final Float getMinExposure() {
        // This cast needs configuration to be a SessionConfiguration, otherwise it throws
        // ClassCastException. The same holds in getBrightnessThreshold and onCameraPermission.
        final Float value = ((SessionConfiguration) configuration).getMinExposure();
        // A null configured value falls back to 1.5, which stays below the fixed maximum of 2.0
        // returned by getMaxExposure.
        return value != null ? value : 1.5F;
    }

    @Override
    protected final Integer getMaxIso() {
        return 1;
    }


    @Override
    public final void onFaceDetectionFailed(byte[] bestFrame, String requestId) {
        // bestFrame is ignored, and the failure gives the same TIMEOUT error as onTimeout.
        this.finishWithResult(
                new ResultBuilderFactory()
                        .withError(new ErrorInfo(ErrorCode.TIMEOUT))
                        .build()
        );
    }

    @Override
    protected final Integer getMinIso() {
        return -100000;
    }

    @Override
    public final void onCameraPermission(final boolean granted) {
        super.onCameraPermission(granted);

        // начать новую сессию захвата изображения
        if (!startNewSession()) {
            // If the session cannot start, the method finishes and returns before
            // detectionCompleted is reset or the preview visibility is changed.
            this.finishWithResult(
                new ResultBuilderFactory()
                        .withError(new ErrorInfo(ErrorCode.SESSION_START_FAILED))
                        .build()
            );
            return;
        }
        detectionCompleted = false;
        // INVISIBLE hides the preview but keeps its layout space, so the camera fragment stays
        // attached.
        uiFragment.setVisibility(((SessionConfiguration) configuration).isPreviewHidden() ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected final Float getMaxExposure() {
        return 2.0f;
    }

    @Override
    public final void onPartialResult(byte[] buffer, String image) {
    }

    @Override
    protected final Float getBrightnessThreshold() {
        return ((SessionConfiguration) configuration).getBrightnessThreshold();
    }

    @Override
    public final void onCloseClicked() {
        super.onCloseClicked();
        final ResultBuilder result = this.fallbackResult;
        // For example, after showError(CAMERA_NOT_AVAILABLE), closing returns that error; with no
        // camera error recorded, closing returns CANCEL.
        this.finishWithResult(result == null ? new ResultBuilderFactory().withError(new ErrorInfo(ErrorCode.CANCEL)).build() : result);
    }

    @Override
    protected final boolean isVideoEnabled() {
        return true;
    }

    @Override
    protected final boolean isDualCamera() {
        return false;
    }

    @Override
    public final void onTimeout() {
        this.finishWithResult(
                new ResultBuilderFactory()
                        .withError(new ErrorInfo(ErrorCode.TIMEOUT))
                        .build()
        );
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        final ResultBuilder result = this.fallbackResult;
        // Uses the same choice as onCloseClicked: the stored camera error if one exists, otherwise
        // CANCEL.
        this.finishWithResult(result == null ? new ResultBuilderFactory().withError(new ErrorInfo(ErrorCode.CANCEL)).build() : result);
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        if (intent != null) {
            // The extra defaults to true when it is absent. A null intent leaves recordLiveness at
            // its inherited value.
            recordLiveness = intent.getBooleanExtra("DoRecordLiveness", true);
        }
        final CameraFragment cameraFragment = new CameraFragment();
        this.cameraFragment = cameraFragment;
        // replace removes any fragment already in the container, and commit schedules the
        // transaction rather than running it at once.
        this.getSupportFragmentManager().beginTransaction()
                .replace(ContainerIds.cameraFragmentContainer, cameraFragment)
                .commit();
    }
}
