/*
 * Keeps every setting in one Bundle under string keys, applying defaults at read time, so
 * subclasses add settings the same way. Parceling writes the concrete class name, then the Bundle;
 * CREATOR rebuilds that class through its public no-argument constructor and copies the Bundle in,
 * so a subclass such as SessionConfig comes back as itself with all its keys.
 */
package ha;

import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import ma.UiFragment;

/** Capture settings a host passes to a screen; the values travel in a Bundle. */
public class CaptureConfiguration implements Parcelable {
    protected final Bundle values = new Bundle();

    public int getCameraId() {
        return values.getInt("cameraId", -1);
    }

    public void setCameraId(int cameraId) {
        values.putInt("cameraId", cameraId);
    }

    public boolean isCopyrightVisible() {
        return values.getBoolean("copyrightVisible", true);
    }

    public void setCopyrightVisible(boolean visible) {
        values.putBoolean("copyrightVisible", visible);
    }

    @SuppressWarnings("unchecked")
    public Class<? extends UiFragment> getUiFragmentClass() {
        // Null when no UI fragment class was set.
        return (Class<? extends UiFragment>) values.getSerializable("uiFragmentClass");
    }

    public void setUiFragmentClass(Class<? extends UiFragment> uiFragmentClass) {
        values.putSerializable("uiFragmentClass", uiFragmentClass);
    }

    public boolean isTorchButtonEnabled() {
        return values.getBoolean("torchButtonEnabled", true);
    }

    public void setTorchButtonEnabled(boolean enabled) {
        values.putBoolean("torchButtonEnabled", enabled);
    }

    public boolean isCameraSwitchEnabled() {
        return values.getBoolean("cameraSwitchEnabled", true);
    }

    public void setCameraSwitchEnabled(boolean enabled) {
        values.putBoolean("cameraSwitchEnabled", enabled);
    }

    protected final Float getFloat(String key) {
        // Returns null instead of 0 for an absent key, so subclasses can tell an unset value from
        // zero.
        return values.containsKey(key) ? values.getFloat(key) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The class name must come before the Bundle, because createFromParcel reads them in that
        // order.
        dest.writeString(getClass().getName());
        dest.writeBundle(values);
    }

    public static final Creator<CaptureConfiguration> CREATOR = new Creator<CaptureConfiguration>() {
        @Override
        public CaptureConfiguration createFromParcel(Parcel source) {
            try {
                // getConstructor finds only a public no-argument constructor; without one, or for
                // an unknown class name, the reflective error is rethrown as
                // BadParcelableException.
                CaptureConfiguration configuration = (CaptureConfiguration) Class.forName(source.readString())
                        .getConstructor().newInstance();
                // The class loader lets the Bundle rebuild stored Serializable values, such as
                // fragment classes and step arrays.
                configuration.values.putAll(source.readBundle(CaptureConfiguration.class.getClassLoader()));
                return configuration;
            } catch (ReflectiveOperationException exception) {
                throw new BadParcelableException(exception);
            }
        }

        @Override
        public CaptureConfiguration[] newArray(int size) {
            return new CaptureConfiguration[size];
        }
    };
}
