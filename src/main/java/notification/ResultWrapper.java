/*
 * Pairs a liveness status with the session result known at that point. Instances come only through
 * Builder, because the constructor is private. setData stores both values at once, and build
 * copies them into a new immutable wrapper, so one builder can build repeatedly.
 */
package notification;

import ka.LivenessStatus;
import results.SessionResult;

/** A status event of the liveness screen, with the result known at that point (may be null). */
public final class ResultWrapper {
    private final LivenessStatus status;
    private final SessionResult result;

    private ResultWrapper(LivenessStatus status, SessionResult result) {
        this.status = status;
        this.result = result;
    }

    public LivenessStatus getStatus() {
        return status;
    }

    public SessionResult getResult() {
        return result;
    }

    public static final class Builder {
        private LivenessStatus status;
        private SessionResult result;

        /**
         * Both fields are set together; build without setData gives a wrapper whose status and
         * result are null.
         */
        public Builder setData(LivenessStatus status, SessionResult result) {
            this.status = status;
            this.result = result;
            return this;
        }

        public ResultWrapper build() {
            return new ResultWrapper(status, result);
        }
    }
}
