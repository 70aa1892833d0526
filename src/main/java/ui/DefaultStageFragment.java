/*
 * Default result stage of the liveness screen: a title, a hints text, and retry and cancel buttons
 * whose taps go to the activity cast to LivenessListener. onProcessing shows the processing title,
 * onSuccess the success title, and showResult the failed title with its hints. onStopped disables
 * both buttons.
 */
package ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralnevio.facesdk.R;

public class DefaultStageFragment extends StageFragment {
    private TextView titleText;
    private TextView hintsText;
    private Button retryButton;
    private Button cancelButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.default_stage, container, false);
        titleText = root.findViewById(R.id.titleText);
        hintsText = root.findViewById(R.id.hintsText);
        retryButton = root.findViewById(R.id.retryButton);
        cancelButton = root.findViewById(R.id.cancelButton);
        // The hosting activity must implement LivenessListener; the cast happens at tap time, not
        // at creation.
        retryButton.setOnClickListener(view -> ((LivenessListener) requireActivity()).restartLiveness());
        cancelButton.setOnClickListener(view -> ((LivenessListener) requireActivity()).onCancelClicked());
        return root;
    }

    @Override
    public void onProcessing() {
        titleText.setText(R.string.processingTitle);
        // Clears hints left by an earlier failed attempt while the new result is worked out.
        hintsText.setText("");
    }

    @Override
    public void onSuccess() {
        titleText.setText(R.string.success);
    }

    @Override
    public void showResult(int[] hints) {
        titleText.setText(R.string.failed);
        StringBuilder text = new StringBuilder();
        // Each hint is a string resource id on its own line. Two ids give two lines, and trim
        // drops the last newline. An empty array leaves the failed title with empty hints.
        for (int hint : hints) {
            text.append(getString(hint)).append('\n');
        }
        hintsText.setText(text.toString().trim());
    }

    @Override
    public void onStopped() {
        // Nothing in this class enables the buttons again.
        retryButton.setEnabled(false);
        cancelButton.setEnabled(false);
    }
}
