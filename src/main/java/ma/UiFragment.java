package ma;

import android.graphics.RectF;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** The capture screen's controls and guidance text; its buttons call the activity's UiCallbacks. */
public abstract class UiFragment extends Fragment {
    /**
     * Implemented by the host activity; callbacks() casts the activity to this.
     */
    public interface UiCallbacks {
        void onSwapCamera();

        void onLightStateChanged(boolean enabled);

        boolean isLightEnabled();

        void onCloseClicked();
    }

    /**
     * Throws unless the fragment is attached to an activity that implements UiCallbacks.
     */
    protected final UiCallbacks callbacks() {
        return (UiCallbacks) requireActivity();
    }

    /** Visibility of the camera preview: the fragment covers it unless it is VISIBLE. */
    public abstract void setVisibility(int visibility);

    /** Lights the screen while the light is on, else restores the saved window brightness. */
    public abstract void setScreenBrightness(float savedBrightness);

    public abstract void setMessage(String message);

    /**
     * The oval in view coordinates; the default UI places the message just below it.
     */
    public abstract void setOvalRect(RectF ovalRect);

    /**
     * Detaches the button listeners before the screen goes away.
     */
    public abstract void release();

    public abstract void setFrontCamera(boolean front);

    public abstract void setLightButtonVisibility(int visibility);

    public abstract void setSwapButtonVisibility(int visibility);

    public abstract void setCaptureEnabled(boolean enabled);

    public abstract void showProcessing();

    public abstract void setStatus(int visibility);

    public abstract void startLiveness(Bundle sessionParams);
}
