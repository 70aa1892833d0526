/*
 * Finds the onboarding screen's close and start buttons, title and message, and the three label
 * and image pairs for illumination, accessories and camera level, inside the sub-tree that
 * ActivityBinding passes in. Lookups stay within that root, so its closeButton is a different view
 * from the error view's.
 */
package fa;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevio.facesdk.R;

/** View binding of the liveness onboarding screen (onboarding). */
public final class OnboardingBinding {
    /**
     * Kept so callers can show or hide the whole onboarding screen through getRoot.
     */
    private final View root;
    public final Button closeButton;
    public final Button startButton;
    public final TextView titleLabel;
    public final TextView messageLabel;
    public final TextView illuminationLabel;
    public final TextView accessoriesLabel;
    public final TextView cameraLevelLabel;
    public final ImageView illuminationImage;
    public final ImageView accessoriesImage;
    public final ImageView cameraLevelImage;

    OnboardingBinding(View root) {
        this.root = root;
        closeButton = root.findViewById(R.id.closeButton);
        startButton = root.findViewById(R.id.startButton);
        titleLabel = root.findViewById(R.id.titleLabel);
        messageLabel = root.findViewById(R.id.messageLabel);
        illuminationLabel = root.findViewById(R.id.illuminationLabel);
        accessoriesLabel = root.findViewById(R.id.accessoriesLabel);
        cameraLevelLabel = root.findViewById(R.id.cameraLevelLabel);
        illuminationImage = root.findViewById(R.id.illuminationImage);
        accessoriesImage = root.findViewById(R.id.accessoriesImage);
        cameraLevelImage = root.findViewById(R.id.cameraLevelImage);
    }

    public View getRoot() {
        return root;
    }
}
