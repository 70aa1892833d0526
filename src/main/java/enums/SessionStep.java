/*
 * Steps a liveness session can include, listed in SessionConfig's steps.
 */
package enums;

public enum SessionStep {
    ONBOARDING_STEP,
    SUCCESS_STEP
}
