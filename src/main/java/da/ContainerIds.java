package da;

import com.ralnevio.facesdk.R;

/**
 * Gathers the view ids of the camera, UI and inner UI fragment containers as constants; the
 * private constructor keeps the class from being instantiated.
 */
public final class ContainerIds {
    public static final int cameraFragmentContainer = R.id.cameraFragmentContainer;
    public static final int uiFragmentContainer = R.id.uiFragmentContainer;
    public static final int innerUIContainer = R.id.innerUIContainer;

    private ContainerIds() {
    }
}
