/*
 * Status events of a liveness session, from start through guidance hints to its outcome.
 */
package ka;

public enum LivenessStatus {
    START,
    PREPARING,
    NEW_SESSION,
    NEXT_STAGE,
    PROCESSING,
    SUCCESS,
    FAILED,
    RETRY,
    PROGRESS,
    SECTOR_CHANGED,
    FIT_FACE,
    MOVE_CLOSER,
    MOVE_AWAY,
    TURN_HEAD,
    LOW_BRIGHTNESS
}
