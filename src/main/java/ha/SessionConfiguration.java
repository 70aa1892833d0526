/*
 * Adds the face photo screen's settings to the inherited capture configuration. These are minimum
 * exposure, a preview-hidden flag and a brightness threshold, each kept in the inherited values
 * store under its own key. previewHidden reads as false until it is set.
 */
package ha;

/** Settings of the face photo capture screen. */
public class SessionConfiguration extends CaptureConfiguration {
    public Float getMinExposure() {
        return getFloat("minExposure");
    }

    public void setMinExposure(float minExposure) {
        values.putFloat("minExposure", minExposure);
    }

    public boolean isPreviewHidden() {
        return values.getBoolean("previewHidden", false);
    }

    public void setPreviewHidden(boolean hidden) {
        values.putBoolean("previewHidden", hidden);
    }

    public Float getBrightnessThreshold() {
        return getFloat("brightnessThreshold");
    }

    public void setBrightnessThreshold(float threshold) {
        values.putFloat("brightnessThreshold", threshold);
    }
}
