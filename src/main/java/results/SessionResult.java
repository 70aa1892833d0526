/*
 * Immutable liveness outcome given to the host: verdict, request id, session key, error and
 * captured frames. The constructor is package-private, and SessionResultBuilder in the same
 * package builds it.
 */
package results;

import android.graphics.Bitmap;

import enums.LivenessResult;
import errors.SdkError;

/** The liveness result handed to the host. */
public final class SessionResult {
    private final LivenessResult livenessResult;
    private final String requestId;
    private final String sessionKey;
    private final SdkError error;
    private final Bitmap[] frames;

    SessionResult(LivenessResult livenessResult, String requestId, String sessionKey, SdkError error, Bitmap[] frames) {
        this.livenessResult = livenessResult;
        this.requestId = requestId;
        this.sessionKey = sessionKey;
        this.error = error;
        this.frames = frames;
    }

    public LivenessResult getLivenessResult() {
        return livenessResult;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public SdkError getError() {
        return error;
    }

    /**
     * Returns the stored array itself, the one passed in at construction. A caller's changes to
     * its elements show in this result.
     */
    public Bitmap[] getFrames() {
        return frames;
    }
}
