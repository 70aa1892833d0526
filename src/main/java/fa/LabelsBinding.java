/*
 * Finds the six processing-screen text views inside the labels sub-tree that ActivityBinding
 * passes in. Unlike the other bindings it keeps no root, so it cannot hand back the container; an
 * id missing from that sub-tree leaves its field null.
 */
package fa;

import android.view.View;
import android.widget.TextView;

import com.ralnevio.facesdk.R;

/** View binding of the processing screen's labels (processing_labels). */
public final class LabelsBinding {
    public final TextView titleText;
    public final TextView subtitleText;
    public final TextView hintText;
    public final TextView statusText;
    public final TextView noteText;
    public final TextView footerText;

    LabelsBinding(View root) {
        titleText = root.findViewById(R.id.titleText);
        subtitleText = root.findViewById(R.id.subtitleText);
        hintText = root.findViewById(R.id.hintText);
        statusText = root.findViewById(R.id.statusText);
        noteText = root.findViewById(R.id.noteText);
        footerText = root.findViewById(R.id.footerText);
    }
}
