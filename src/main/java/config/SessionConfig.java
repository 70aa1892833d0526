/*
 * Adds the liveness screen's settings to the inherited Bundle: the step list, retry limit, request
 * id, location flag and stage fragment class, each under its own string key. Because the parent's
 * parcel code recreates the concrete class by name, these settings come back as a SessionConfig
 * when passed between screens.
 */
package config;

import enums.SessionStep;
import ha.CaptureConfiguration;
import ui.StageFragment;

/** Settings of the liveness check screen. */
public class SessionConfig extends CaptureConfiguration {
    public SessionStep[] getSteps() {
        SessionStep[] steps = (SessionStep[]) values.getSerializable("steps");
        // Never returns null: an unset list reads as no steps.
        return steps != null ? steps : new SessionStep[0];
    }

    public void setSteps(SessionStep... steps) {
        values.putSerializable("steps", steps);
    }

    /** Retries allowed after a failed check; zero or less means unlimited. */
    public int getRetryLimit() {
        return values.getInt("retryLimit", 0);
    }

    public void setRetryLimit(int retryLimit) {
        values.putInt("retryLimit", retryLimit);
    }

    public String getRequestId() {
        // Null until a request id is set.
        return values.getString("requestId");
    }

    public void setRequestId(String requestId) {
        values.putString("requestId", requestId);
    }

    public boolean isLocationEnabled() {
        return values.getBoolean("locationEnabled", false);
    }

    public void setLocationEnabled(boolean enabled) {
        values.putBoolean("locationEnabled", enabled);
    }

    @SuppressWarnings("unchecked")
    public Class<? extends StageFragment> getStageFragmentClass() {
        // Null when no stage fragment class was set.
        return (Class<? extends StageFragment>) values.getSerializable("stageFragmentClass");
    }

    public void setStageFragmentClass(Class<? extends StageFragment> stageFragmentClass) {
        values.putSerializable("stageFragmentClass", stageFragmentClass);
    }
}
