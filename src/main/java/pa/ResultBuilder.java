package pa;

import la.ErrorInfo;
import oa.CaptureResult;

/** The face capture result handed to the host: an image or an error. */
public final class ResultBuilder {
    private final CaptureResult image;
    private final ErrorInfo error;

    /**
     * Package-private, so instances are made through ResultBuilderFactory; either field may be
     * null.
     */
    ResultBuilder(CaptureResult image, ErrorInfo error) {
        this.image = image;
        this.error = error;
    }

    public CaptureResult getImage() {
        return image;
    }

    public ErrorInfo getError() {
        return error;
    }
}
