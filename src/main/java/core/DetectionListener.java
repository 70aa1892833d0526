/*
 * Receives, on the main thread, FaceApi's judgement of each submitted face.
 */
package core;

public interface DetectionListener {
    void onDetectionResult(DetectionResult result);
}
