/*
 * Looks up the title, message and close button inside the camera error view's root, which
 * ActivityBinding passes in; getRoot lets callers show or hide the whole error view.
 */
package fa;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralnevio.facesdk.R;

/** View binding of the camera error view (error_view). */
public final class ErrorViewBinding {
    private final View root;
    public final TextView titleText;
    public final TextView messageText;
    public final Button closeButton;

    ErrorViewBinding(View root) {
        this.root = root;
        titleText = root.findViewById(R.id.titleText);
        messageText = root.findViewById(R.id.messageText);
        closeButton = root.findViewById(R.id.closeButton);
    }

    public View getRoot() {
        return root;
    }
}
