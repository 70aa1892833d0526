package com.ralnevio.common.customization;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the host's customization views. The JSON holds "top" and "bottom" arrays of items
 * {"type": "text" | "button", "text": ..., "action": "close" | "swap" | "light"}; a button carries its
 * action as its tag and clicks go to the listener.
 */
public final class CustomizationLayouts {
    private CustomizationLayouts() {
    }

    public static void apply(ViewGroup top, ViewGroup bottom, JSONObject customization, View.OnClickListener listener) {
        fill(top, customization.optJSONArray("top"), listener);
        fill(bottom, customization.optJSONArray("bottom"), listener);
    }

    private static void fill(ViewGroup layout, JSONArray items, View.OnClickListener listener) {
        layout.removeAllViews();
        for (int index = 0; items != null && index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            TextView view = "button".equals(item.optString("type")) ? new Button(layout.getContext()) : new TextView(layout.getContext());
            view.setText(item.optString("text"));
            if (view instanceof Button) {
                view.setTag(item.optString("action"));
                view.setOnClickListener(listener);
            }
            layout.addView(view);
        }
    }
}
