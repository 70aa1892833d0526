package ha;

/** A result the host posts to the face capture screen; the face-area view draws it. */
public final class CaptureResult {
    private final boolean success;
    private final String message;

    /**
     * Both values are fixed at construction; to change what is drawn, the host posts a new
     * instance.
     */
    public CaptureResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
