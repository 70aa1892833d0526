// Part of the stand-in for the device face engine.
package fa;

import android.graphics.Point;

/** An oval in camera-frame pixels. */
public final class OvalArea {
    public final Point center;
    public final Point radius;

    public OvalArea(Point center, Point radius) {
        this.center = center;
        this.radius = radius;
    }
}
