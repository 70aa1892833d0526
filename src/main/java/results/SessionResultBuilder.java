/*
 * Collects the fields of a SessionResult, then builds it. setSessionData sets request id, session
 * key, error and frames together, and setLivenessResult sets the verdict.
 */
package results;

import android.graphics.Bitmap;

import enums.LivenessResult;
import errors.SdkError;

public final class SessionResultBuilder {
    private LivenessResult livenessResult;
    private String requestId;
    private String sessionKey;
    private SdkError error;
    private Bitmap[] frames;

    public SessionResultBuilder setSessionData(String requestId, String sessionKey, SdkError error, Bitmap[] frames) {
        this.requestId = requestId;
        this.sessionKey = sessionKey;
        this.error = error;
        this.frames = frames;
        return this;
    }

    public SessionResultBuilder setLivenessResult(LivenessResult livenessResult) {
        this.livenessResult = livenessResult;
        return this;
    }

    /**
     * Order matters: setSessionData called after this overwrites the error with the one passed to
     * it.
     */
    public SessionResultBuilder setError(SdkError error) {
        this.error = error;
        return this;
    }

    /**
     * Fields never set pass through as null.
     */
    public SessionResult build() {
        return new SessionResult(livenessResult, requestId, sessionKey, error, frames);
    }
}
