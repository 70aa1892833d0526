package da;

import com.ralnevio.facesdk.R;

public final class ContainerIds {
    // The camera container: the camera fragment lives here
    public static final int L = R.id.cameraFragmentContainer;
    public static final int cameraFragmentContainer = R.id.cameraFragmentContainer;
    public static final int uiFragmentContainer = R.id.uiFragmentContainer;
    public static final int innerUIContainer = R.id.innerUIContainer;

    private ContainerIds() {
    }
}
