package fa;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public final class BitmapLoader {
    private BitmapLoader() {
    }

    /** The detector hands its image as base64 JPEG bytes. */
    public static Bitmap loadBitmap(String image) {
        byte[] bytes = Base64.decode(image, Base64.NO_WRAP);
        // Returns null when the bytes are no decodable image; bad base64 throws
        // IllegalArgumentException in decode.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
