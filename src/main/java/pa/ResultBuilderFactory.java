/*
 * Fluent builder for ResultBuilder. Image and error may be set in any order, and build passes both
 * as they stand, so either may be null.
 */
package pa;

import la.ErrorInfo;
import oa.CaptureResult;

public final class ResultBuilderFactory {
    private CaptureResult image;
    private ErrorInfo error;

    public ResultBuilderFactory withImage(CaptureResult image) {
        this.image = image;
        return this;
    }

    public ResultBuilderFactory withError(ErrorInfo error) {
        this.error = error;
        return this;
    }

    /**
     * Alias of withError, returning this for chaining.
     */
    public ResultBuilderFactory setError(ErrorInfo error) {
        return withError(error);
    }

    public ResultBuilder build() {
        return new ResultBuilder(image, error);
    }
}
