package ui;

public interface LivenessListener {
    void onFrameFailed();

    void onAbort(byte[] frame, String sectorId);

    void restartLiveness();

    void onCancelClicked();
}
