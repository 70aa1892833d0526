/*
 * Immutable pair of an image type and the bitmap it describes, read back through
 * ResultBuilder.getImage.
 */
package oa;

import android.graphics.Bitmap;

import ka.ImageType;

public final class CaptureResult {
    private final ImageType type;
    private final Bitmap bitmap;

    public CaptureResult(ImageType type, Bitmap bitmap) {
        this.type = type;
        this.bitmap = bitmap;
    }

    public ImageType getType() {
        return type;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
