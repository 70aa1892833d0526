/*
 * Inflates the default capture controls and hands their taps to the hosting activity's
 * UiCallbacks, which callbacks() reaches by casting the activity. The capture screen then drives
 * the fragment through the UiFragment setters: covering or showing the preview, placing guidance
 * text under the oval, toggling and hiding buttons, and applying screen brightness. release
 * detaches every click listener, after which taps do nothing.
 */
package ma;

import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ralnevio.facesdk.R;

public class DefaultUi extends UiFragment {
    private View previewCover;
    private TextView messageText;
    private TextView statusText;
    private Button closeButton;
    private Button swapButton;
    private Button lightButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.default_ui, container, false);
        previewCover = root.findViewById(R.id.previewCover);
        messageText = root.findViewById(R.id.messageText);
        statusText = root.findViewById(R.id.statusText);
        closeButton = root.findViewById(R.id.closeButton);
        swapButton = root.findViewById(R.id.swapButton);
        lightButton = root.findViewById(R.id.lightButton);
        closeButton.setOnClickListener(view -> callbacks().onCloseClicked());
        swapButton.setOnClickListener(view -> callbacks().onSwapCamera());
        // The fragment keeps no light state: each tap asks the activity for its current state and
        // requests the opposite.
        lightButton.setOnClickListener(view -> callbacks().onLightStateChanged(!callbacks().isLightEnabled()));
        return root;
    }

    @Override
    public void setVisibility(int visibility) {
        // Inverted mapping: a VISIBLE preview makes the cover INVISIBLE, while GONE or INVISIBLE
        // both make the cover VISIBLE, hiding the preview.
        previewCover.setVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void setScreenBrightness(float savedBrightness) {
        WindowManager.LayoutParams attributes = requireActivity().getWindow().getAttributes();
        // The light state is read at call time, so the activity must update it before calling.
        // Full brightness lights the face from the screen; otherwise the value the caller saved is
        // put back.
        attributes.screenBrightness = callbacks().isLightEnabled() ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL : savedBrightness;
        requireActivity().getWindow().setAttributes(attributes);
    }

    @Override
    public void setMessage(String message) {
        messageText.setText(message);
    }

    @Override
    public void setOvalRect(RectF ovalRect) {
        // The guidance text sits under the oval.
        messageText.setY(ovalRect.bottom);
    }

    @Override
    public void release() {
        closeButton.setOnClickListener(null);
        swapButton.setOnClickListener(null);
        lightButton.setOnClickListener(null);
    }

    @Override
    public void setFrontCamera(boolean front) {
        swapButton.setSelected(front);
    }

    @Override
    public void setLightButtonVisibility(int visibility) {
        lightButton.setVisibility(visibility);
    }

    @Override
    public void setSwapButtonVisibility(int visibility) {
        swapButton.setVisibility(visibility);
    }

    @Override
    public void setCaptureEnabled(boolean enabled) {
        // Only swap and light follow the capture state; close stays enabled.
        swapButton.setEnabled(enabled);
        lightButton.setEnabled(enabled);
    }

    @Override
    public void showProcessing() {
        messageText.setText(R.string.processingTitle);
    }

    @Override
    public void setStatus(int visibility) {
        statusText.setVisibility(visibility);
    }

    @Override
    public void startLiveness(Bundle sessionParams) {
        // A missing sessionType key gives null from Bundle.getString, and the status text is shown
        // either way.
        statusText.setText(sessionParams.getString("sessionType"));
        statusText.setVisibility(View.VISIBLE);
    }
}
