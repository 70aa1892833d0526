/*
 * The face service's verdict, parsed by name from its liveness field.
 */
package enums;

public enum LivenessResult {
    PASSED,
    FAILED
}
