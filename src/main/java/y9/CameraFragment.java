/*
 * Runs a legacy Camera from resume to pause. onResume opens it once camera permission is held,
 * asking for the permission otherwise, and onPause closes it, so a camera exists only while the
 * fragment is resumed. Preview size, focus and buffer count are only stored by their setters and
 * take effect at the next open. The preview size chosen there becomes the frame size every getter
 * and toBuffer use. Each frame goes to the activity and, in buffer mode, back to the camera for
 * reuse.
 */
package y9;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ba.Logger;
import fa.CameraUtils;
import fa.FrameListener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Camera preview on the legacy camera API. Preview frames go to the activity's onFrame; the first frame
 * of an opened camera tells the activity onCameraPermission(true), a refused permission onCameraPermission(false).
 */
public class CameraFragment extends Fragment implements Camera.PreviewCallback {
    /**
     * Registered while the fragment is constructed, as the result API needs it before the fragment
     * is created.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);
    private SurfaceView surfaceView;
    private Camera camera;
    private Camera.Parameters parameters;
    /**
     * -1 means no camera chosen; openCamera and cameraInfo both treat it as camera 0.
     */
    private int cameraId = -1;
    private int requestedWidth;
    private int requestedHeight;
    private boolean autoFocus;
    private int cameraMode;
    private boolean torchOn;
    /**
     * False from each open until its first frame, which then reports permission as granted.
     */
    private boolean running;
    private int frameWidth;
    private int frameHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built without arguments, the fragment takes the camera the activity selected.
        Bundle arguments = getArguments();
        // Any arguments bundle wins, even one lacking cameraID, which then gives -1 rather than
        // the shared selection.
        this.cameraId = arguments != null ? arguments.getInt("cameraID", -1)
                : CameraUtils.selectedCameraId != null ? Integer.parseInt(CameraUtils.selectedCameraId) : -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.surfaceView = new SurfaceView(inflater.getContext());
        return this.surfaceView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, since permission can change while paused. A granted request
        // then opens the camera through onPermissionResult.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            this.permissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing on pause frees the camera and lets the next resume reopen it.
        closeCamera();
    }

    private void onPermissionResult(boolean granted) {
        // A refusal is reported at once. A grant is reported later, by the first frame of the
        // opened camera.
        if (granted) {
            openCamera();
        } else {
            ((FaceCaptureListener) requireActivity()).onCameraPermission(false);
        }
    }

    private void openCamera() {
        // A second open is skipped. With no cameras, nothing opens and no frame ever reports
        // permission.
        if (this.camera != null || Camera.getNumberOfCameras() == 0) {
            return;
        }
        // Without a selected camera the first one is used, as Camera.open() does.
        this.cameraId = Math.max(this.cameraId, 0);
        this.camera = Camera.open(this.cameraId);
        this.parameters = this.camera.getParameters();
        // A requested size picks the supported size nearest in pixel count; otherwise the camera's
        // default size stays.
        if (this.requestedWidth > 0) {
            Camera.Size size = closestSize(this.parameters.getSupportedPreviewSizes());
            this.parameters.setPreviewSize(size.width, size.height);
        }
        List<String> focusModes = this.parameters.getSupportedFocusModes();
        // Continuous-video focus is set only when asked for and supported; the null check covers a
        // camera that lists no focus modes.
        if (this.autoFocus && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            this.parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        this.camera.setParameters(this.parameters);
        // Read from the parameters just applied, so it is the chosen or default preview size.
        this.frameWidth = this.parameters.getPreviewSize().width;
        this.frameHeight = this.parameters.getPreviewSize().height;
        this.camera.setDisplayOrientation(getRotation());
        // The camera mode is the number of preview buffers cycled; 0 lets the camera allocate each frame.
        if (this.cameraMode > 0) {
            this.camera.setPreviewCallbackWithBuffer(this);
            for (int index = 0; index < this.cameraMode; index++) {
                // NV21 takes 1.5 bytes per pixel: a 640x480 frame needs 640*480*3/2 = 460800 bytes
                // per buffer.
                this.camera.addCallbackBuffer(new byte[this.frameWidth * this.frameHeight * 3 / 2]);
            }
        } else {
            this.camera.setPreviewCallback(this);
        }
        try {
            // A failed surface attach is only logged, and the preview still starts.
            this.camera.setPreviewDisplay(this.surfaceView.getHolder());
        } catch (IOException exception) {
            Logger.error(exception);
        }
        this.camera.startPreview();
        // Reset so the first frame after every open reports permission again, also after
        // switchCamera.
        this.running = false;
    }

    private Camera.Size closestSize(List<Camera.Size> sizes) {
        // Needs a non-empty list, and ties keep the earlier size. For a request of 640x480 (307200
        // px), 352x288 is 205824 px away and beats 1280x720 at 614400.
        Camera.Size best = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (Math.abs(size.width * size.height - this.requestedWidth * this.requestedHeight)
                    < Math.abs(best.width * best.height - this.requestedWidth * this.requestedHeight)) {
                best = size;
            }
        }
        return best;
    }

    private void closeCamera() {
        if (this.camera == null) {
            return;
        }
        // The callback is cleared before stopping so no frame arrives for a released camera.
        // torchOn resets because the torch setting went with that camera.
        this.camera.setPreviewCallback(null);
        this.camera.stopPreview();
        this.camera.release();
        this.camera = null;
        this.torchOn = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera previewCamera) {
        // Frames after detach or after close are dropped.
        if (getActivity() == null || this.camera == null) {
            return;
        }
        ((FrameListener) getActivity()).onFrame(data);
        // Reported after the frame is passed on, once per open.
        if (!this.running) {
            this.running = true;
            ((FaceCaptureListener) getActivity()).onCameraPermission(true);
        }
        // In buffer mode each buffer must go back, or the camera runs out and frames stop; the
        // repeated null check covers a close during onFrame.
        if (this.cameraMode > 0 && this.camera != null) {
            this.camera.addCallbackBuffer(data);
        }
    }

    public void switchCamera(int id) {
        // Also stores the id as the shared selection, so a fragment later built without arguments
        // opens the same camera.
        closeCamera();
        this.cameraId = id;
        CameraUtils.selectedCameraId = String.valueOf(id);
        openCamera();
    }

    private Camera.CameraInfo cameraInfo() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // An unset id of -1 reads camera 0, matching openCamera.
        Camera.getCameraInfo(Math.max(this.cameraId, 0), info);
        return info;
    }

    public boolean hasFlash() {
        // False before the first open, when no parameters exist.
        List<String> modes = this.parameters != null ? this.parameters.getSupportedFlashModes() : null;
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public int getCameraFacing() {
        return cameraInfo().facing;
    }

    public int getSensorOrientation() {
        return cameraInfo().orientation;
    }

    public void setTorch(boolean on) {
        // Call only while a camera is open; both the parameters and the camera are used.
        this.parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        this.camera.setParameters(this.parameters);
        this.torchOn = on;
    }

    public boolean isTorchOn() {
        return this.torchOn;
    }

    public int getFrameWidth() {
        return this.frameWidth;
    }

    public int getFrameHeight() {
        return this.frameHeight;
    }

    /**
     * Preview size is the camera frame size here. The view size is the SurfaceView's laid-out
     * size, which is 0 before layout.
     */
    public int getPreviewWidth() {
        return this.frameWidth;
    }

    public int getPreviewHeight() {
        return this.frameHeight;
    }

    public int getViewWidth() {
        return this.surfaceView.getWidth();
    }

    public int getViewHeight() {
        return this.surfaceView.getHeight();
    }

    public float getZoom() {
        // Zoom ratios are in hundredths, indexed by the current zoom step: ratio 150 gives 1.5.
        // Without zoom support the result is 1.
        return this.parameters.isZoomSupported()
                ? this.parameters.getZoomRatios().get(this.parameters.getZoom()) / 100F : 1F;
    }

    public int getFps() {
        return this.parameters.getPreviewFrameRate();
    }

    /** The frame for the engine; null while no camera frame size is known. */
    public ByteBuffer toBuffer(byte[] frame) {
        // frameWidth stays 0 until a camera opens. Otherwise the array is wrapped, not copied, so
        // later writes to it show in the buffer.
        return this.frameWidth == 0 ? null : ByteBuffer.wrap(frame);
    }

    public Float getExposureTime() {
        return floatParameter("exposure-time");
    }

    public Integer getIso() {
        // The fraction is dropped, so "100.0" gives 100; a missing value gives null.
        Float iso = floatParameter("iso");
        return iso != null ? iso.intValue() : null;
    }

    public Float getAperture() {
        return floatParameter("aperture");
    }

    // Legacy camera drivers report these as optional vendor parameters, when at all.
    private Float floatParameter(String key) {
        try {
            // A missing key gives null, and so does a value that is not a number.
            String value = this.parameters.get(key);
            return value != null ? Float.valueOf(value) : null;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    /**
     * Like the autofocus and camera mode setters, this only stores the value for the next
     * openCamera.
     */
    public void setPreviewSize(int width, int height) {
        this.requestedWidth = width;
        this.requestedHeight = height;
    }

    public void setCameraMode(int cameraMode) {
        this.cameraMode = cameraMode;
    }

    /** Degrees the preview is turned to stand upright on the display. */
    public int getRotation() {
        Camera.CameraInfo info = cameraInfo();
        int display = requireActivity().getWindowManager().getDefaultDisplay().getRotation();
        // Front cameras are mirrored, hence the extra negation. A front sensor at 270 with display
        // 0 gives (360-270)%360 = 90. A back sensor at 90 with display 90 gives 0.
        int degrees = display == Surface.ROTATION_90 ? 90 : display == Surface.ROTATION_180 ? 180 : display == Surface.ROTATION_270 ? 270 : 0;
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + degrees) % 360) % 360
                : (info.orientation - degrees + 360) % 360;
    }
}
