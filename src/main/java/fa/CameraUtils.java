/*
 * Keeps camera and device details in static fields that other code fills in, and turns them into
 * JSON for a capture session. getCameraInfo gathers the package name, app version, camera list and
 * device info, adding the location only when one is set; putCameraInfo appends one camera's
 * characteristics to an array such as cameraCapabilities. A JSONException is logged and the object
 * built so far is returned.
 */
package fa;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Size;

import ba.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Camera and device context that goes with a capture session to the engine and the face service. */
public final class CameraUtils {
    /**
     * Shared static state: each field stays null until some caller sets it, and every caller sees
     * the same values.
     */
    public static String selectedCameraId;
    public static String packageName;
    public static String appVersion;
    public static JSONArray cameraCapabilities;
    public static JSONObject deviceInfo;
    public static Location location;

    private CameraUtils() {
    }

    public static JSONObject getDeviceInfo(Context context) {
        // A preset deviceInfo wins; otherwise a new object is built on every call, since
        // buildDeviceInfo does not store its result.
        return deviceInfo != null ? deviceInfo : buildDeviceInfo(context);
    }

    public static JSONObject buildDeviceInfo(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        JSONObject info = new JSONObject();
        try {
            info.put("manufacturer", Build.MANUFACTURER)
                    .put("model", Build.MODEL)
                    .put("osVersion", Build.VERSION.RELEASE)
                    .put("sdkInt", Build.VERSION.SDK_INT)
                    .put("screenWidth", metrics.widthPixels)
                    .put("screenHeight", metrics.heightPixels)
                    .put("density", metrics.density);
        } catch (JSONException exception) {
            Logger.error(exception);
        }
        return info;
    }

    public static JSONObject getCameraInfo(Context context) {
        JSONObject info = new JSONObject();
        try {
            // org.json drops a key whose value is null, so an unset packageName, appVersion or
            // cameraCapabilities is simply absent from the JSON.
            info.put("packageName", packageName)
                    .put("appVersion", appVersion)
                    .put("cameras", cameraCapabilities)
                    .put("device", getDeviceInfo(context));
            if (location != null) {
                info.put("location", new JSONObject()
                        .put("latitude", location.getLatitude())
                        .put("longitude", location.getLongitude())
                        .put("accuracy", location.getAccuracy())
                        .put("time", location.getTime()));
            }
        } catch (JSONException exception) {
            Logger.error(exception);
        }
        return info;
    }

    public static void putCameraInfo(JSONArray cameras, String id, String facing, int sensorOrientation, int hardwareLevel,
                                     Size[] outputSizes, float focalLength, float horizontalAngle, float verticalAngle,
                                     int minIso, int maxIso) {
        JSONArray sizes = new JSONArray();
        // outputSizes must not be null; an empty array yields an empty outputSizes list.
        for (Size size : outputSizes) {
            // Size.toString writes width x height, so a 1920 by 1080 size is stored as 1920x1080.
            sizes.put(size.toString());
        }
        try {
            // The float values are widened to double, so 4.2f is written as 4.199999809265137.
            cameras.put(new JSONObject()
                    .put("id", id)
                    .put("facing", facing)
                    .put("sensorOrientation", sensorOrientation)
                    .put("hardwareLevel", hardwareLevel)
                    .put("outputSizes", sizes)
                    .put("focalLength", focalLength)
                    .put("horizontalAngle", horizontalAngle)
                    .put("verticalAngle", verticalAngle)
                    .put("minIso", minIso)
                    .put("maxIso", maxIso));
        } catch (JSONException exception) {
            Logger.error(exception);
        }
    }
}
