/*
 * Two camera failure kinds: no camera permission, or no camera available.
 */
package ka;

public enum CameraError {
    CAMERA_NO_PERMISSION,
    CAMERA_NOT_AVAILABLE
}
