package ui;

import androidx.fragment.app.Fragment;

/** The liveness screen's result stage: processing, success, or the failure hints with retry and cancel. */
public abstract class StageFragment extends Fragment {
    public abstract void onProcessing();

    public abstract void onSuccess();

    /**
     * hints are string resource ids for the failure reasons.
     */
    public abstract void showResult(int[] hints);

    public abstract void onStopped();
}
