/*
 * Inflates the capture layout and finds each of its views once, keeping them in public fields so
 * screens reach them without repeated lookups. inflate creates the view tree without attaching it
 * to a parent; the caller puts getRoot() on screen itself. The error view, the processing labels
 * and the onboarding layout are wrapped in their own bindings, which look up their children only
 * inside those sub-trees.
 */
package fa;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevio.facesdk.R;
import com.ralnevio.facesdk.view.FaceAreaView;
import com.ralnevio.facesdk.view.OverlayView;
import com.ralnevio.facesdk.view.ProgressView;
import com.ralnevio.facesdk.view.SectorView;

/** View binding of the capture screens' layout (activity_face_capture). */
public final class ActivityBinding {
    private final View root;
    public final FaceAreaView faceAreaView;
    public final OverlayView overlayView;
    public final SectorView sectorView;
    public final ProgressView progressView;
    public final LinearLayout topLayout;
    public final LinearLayout bottomLayout;
    public final FrameLayout cameraLayout;
    public final FrameLayout cameraContainer;
    public final FrameLayout uiContainer;
    public final FrameLayout hintContainer;
    public final FrameLayout resultContainer;
    public final LinearLayout processingView;
    public final TextView copyrightView;
    public final ErrorViewBinding errorView;
    public final LabelsBinding labels;
    public final OnboardingBinding onboardingLayout;

    private ActivityBinding(View root) {
        this.root = root;
        faceAreaView = root.findViewById(R.id.faceAreaView);
        overlayView = root.findViewById(R.id.overlayView);
        sectorView = root.findViewById(R.id.sectorView);
        progressView = root.findViewById(R.id.progressView);
        topLayout = root.findViewById(R.id.topLayout);
        bottomLayout = root.findViewById(R.id.bottomLayout);
        cameraLayout = root.findViewById(R.id.cameraLayout);
        cameraContainer = root.findViewById(R.id.cameraContainer);
        uiContainer = root.findViewById(R.id.uiContainer);
        hintContainer = root.findViewById(R.id.hintContainer);
        resultContainer = root.findViewById(R.id.resultContainer);
        processingView = root.findViewById(R.id.processingView);
        copyrightView = root.findViewById(R.id.copyrightView);
        // Scoping the nested lookups to each sub-tree lets ids that appear in several of them,
        // such as titleText and closeButton, resolve to the right view; each of these three
        // sub-views must exist, or its binding's constructor throws a NullPointerException.
        errorView = new ErrorViewBinding(root.findViewById(R.id.errorView));
        labels = new LabelsBinding(root.findViewById(R.id.labels));
        onboardingLayout = new OnboardingBinding(root.findViewById(R.id.onboardingLayout));
    }

    public static ActivityBinding inflate(LayoutInflater inflater) {
        // With a null parent the root element's layout attributes are not turned into layout
        // params until the view is attached somewhere.
        return new ActivityBinding(inflater.inflate(R.layout.activity_face_capture, null, false));
    }

    public View getRoot() {
        return root;
    }
}
