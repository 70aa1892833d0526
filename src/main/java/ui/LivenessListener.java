/*
 * Calls from the liveness screen's fragments back to the hosting activity.
 */
package ui;

public interface LivenessListener {
    void onFrameFailed();

    void onAbort(byte[] frame, String requestId);

    void restartLiveness();

    void onCancelClicked();
}
