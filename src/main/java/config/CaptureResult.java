/*
 * Holds a host's overrides for onboarding colours, texts and image sizes in three enum-keyed maps
 * and applies them to views. The setters return this so calls can be chained, and setting a key
 * twice keeps the last value. The apply methods change a view only where an override exists,
 * except backgrounds, which fall back to the key's default colour resource.
 */
package config;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import enums.ColorKey;
import enums.DimensionKey;
import enums.TextKey;

import java.util.EnumMap;
import java.util.Map;

/** The onboarding theme a host posts: colours, texts and image sizes (dp); unset keys keep the defaults. */
public final class CaptureResult {
    private final Map<ColorKey, Integer> colors = new EnumMap<>(ColorKey.class);
    private final Map<TextKey, String> texts = new EnumMap<>(TextKey.class);
    private final Map<DimensionKey, Integer> sizes = new EnumMap<>(DimensionKey.class);

    public CaptureResult setColor(ColorKey key, int color) {
        colors.put(key, color);
        return this;
    }

    public CaptureResult setText(TextKey key, String text) {
        texts.put(key, text);
        return this;
    }

    public CaptureResult setSize(DimensionKey key, int sizeDp) {
        sizes.put(key, sizeDp);
        return this;
    }

    public int getColor(ColorKey key, Resources resources) {
        Integer color = colors.get(key);
        // An unset key resolves through the colour resource that the key names, read with no
        // theme.
        return color != null ? color : resources.getColor(key.defaultColor, null);
    }

    public void applyBackground(View view, Resources resources, ColorKey key) {
        view.setBackgroundColor(getColor(key, resources));
    }

    public void applyText(TextKey key, Context context, TextView view) {
        String text = texts.get(key);
        // With no override the view keeps the text its layout gave it.
        if (text != null) {
            view.setText(text);
        }
    }

    public void applyLabel(TextKey key, Context context, TextView label) {
        applyText(key, context, label);
    }

    public void applyButtonImage(View button, Resources resources, DimensionKey key) {
        applyImage(button, resources, key);
    }

    public void applyImage(View image, Resources resources, DimensionKey key) {
        Integer size = sizes.get(key);
        if (size == null) {
            return;
        }
        // Converts dp to pixels with the display density and truncates, so 48 dp at density 2.625
        // gives 126 px and 10 dp at 1.5 gives 15 px.
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, resources.getDisplayMetrics());
        // Expects the view to already carry layout params, as a view inflated inside a parent
        // does; the same size goes to width and height, making the image square.
        ViewGroup.LayoutParams params = image.getLayoutParams();
        params.width = pixels;
        params.height = pixels;
        image.setLayoutParams(params);
    }
}
