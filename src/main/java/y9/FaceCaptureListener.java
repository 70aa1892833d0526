/*
 * Callbacks the capture activity implements. CameraFragment casts the activity to this type to
 * report camera permission, and the other methods carry detection results, guidance state and
 * sector changes. onPartialResult and onTimeout default to doing nothing, so an implementer may
 * leave them out.
 */
package y9;

import android.graphics.RectF;

import fa.FaceMessage;
import fa.ProcessingStage;

/** The face engine's and the camera's callbacks to the capture activity. */
public interface FaceCaptureListener {
    void onFaceDetected(String image, byte[] frame, String requestId);

    void onFaceDetectionFailed(byte[] bestFrame, String requestId);

    void onProcessingStateChanged(byte[] bestFrame, int sector);

    void onCameraPermission(boolean granted);

    void updateState(FaceMessage message, float progress, int currentSector, RectF faceRect, ProcessingStage stage);

    void changeTargetSector(int sector);

    default void onPartialResult(byte[] buffer, String image) {
    }

    default void onTimeout() {
    }
}
