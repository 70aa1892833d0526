package da;

import com.ralnevio.facesdk.R;

/**
 * Holds the camera offset dimension's resource id as a constant.
 */
public final class CameraPaddingRes {
    public static final int cameraOffset = R.dimen.camera_offset;

    private CameraPaddingRes() {
    }
}
