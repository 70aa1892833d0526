package errors;

import ka.ErrorCode;

/**
 * Exception carrying an ErrorCode; its message is the code's constant name.
 */
public final class SdkError extends Exception {
    private final ErrorCode code;

    public SdkError(ErrorCode code) {
        super(code.name());
        this.code = code;
    }

    public ErrorCode getCode() {
        return code;
    }
}
