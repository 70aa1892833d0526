/*
 * Converts an NV21 camera frame into an opaque ARGB_8888 bitmap. Each pixel combines its own luma
 * byte with a chroma pair shared by a 2x2 block. The input needs at least width*height*3/2 bytes.
 */
package utils;

import android.graphics.Bitmap;

public final class BitmapUtils {
    private BitmapUtils() {
    }

    /** NV21 preview frame to an ARGB bitmap (BT.601). */
    public static Bitmap decodeFrame(byte[] nv21, int width, int height) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Chroma starts after the width*height luma bytes, and each chroma row serves two
            // pixel rows. For a 4x4 frame, row 3 uses chroma row 1, at offset 16+4=20.
            int uvRow = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                // Video-range luma: 16 is subtracted, and darker values floor at 0.
                int luma = Math.max(0, (nv21[y * width + x] & 0xFF) - 16);
                // x & ~1 rounds down to an even column, so columns 2 and 3 share one pair; NV21
                // stores V before U.
                int uvIndex = uvRow + (x & ~1);
                int v = (nv21[uvIndex] & 0xFF) - 128;
                int u = (nv21[uvIndex + 1] & 0xFF) - 128;
                int r = clamp((int) (1.164f * luma + 1.596f * v));
                int g = clamp((int) (1.164f * luma - 0.813f * v - 0.391f * u));
                int b = clamp((int) (1.164f * luma + 2.018f * u));
                // Alpha is forced to 0xFF, and each channel is clamped to 0–255 so the shifted
                // channels cannot overlap.
                pixels[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return Math.min(255, Math.max(0, value));
    }
}
