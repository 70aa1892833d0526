package fa;

import errors.SdkError;

/** A face-service session. The service names a session by one id, read as sessionId and as sessionKey. */
public final class SessionInfo {
    public final String sessionId;
    public final String sessionKey;
    public final String requestId;
    public final SdkError error;

    /**
     * A null sessionId with an error marks a refused or failed request; requestId is kept either
     * way.
     */
    public SessionInfo(String sessionId, String requestId, SdkError error) {
        this.sessionId = sessionId;
        this.sessionKey = sessionId;
        this.requestId = requestId;
        this.error = error;
    }
}
