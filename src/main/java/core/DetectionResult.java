/*
 * Immutable carrier of one face submission's outcome.
 */
package core;

import results.SessionResult;

/** The face service's judgement of a submitted face. */
public final class DetectionResult {
    private final SessionResult result;
    /**
     * True when no more faces are expected; FaceApi marks every failed request final.
     */
    private final boolean isFinal;
    /**
     * String resource ids, with 0 wherever a hint name had no matching resource.
     */
    private final int[] hints;

    public DetectionResult(SessionResult result, boolean isFinal, int[] hints) {
        this.result = result;
        this.isFinal = isFinal;
        this.hints = hints;
    }

    public SessionResult getResult() {
        return result;
    }

    public boolean isFinal() {
        return isFinal;
    }

    public int[] getHints() {
        return hints;
    }
}
