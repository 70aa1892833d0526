package fa;

/**
 * Receives each raw camera frame that FaceApi.submitFace is about to send.
 */
public interface FrameListener {
    void onFrame(byte[] frame);
}
