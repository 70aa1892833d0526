/*
 * Carries an ErrorCode as the error part of a face capture result.
 */
package la;

import ka.ErrorCode;

public final class ErrorInfo {
    private final ErrorCode code;

    public ErrorInfo(ErrorCode code) {
        this.code = code;
    }

    public ErrorCode getCode() {
        return code;
    }
}
