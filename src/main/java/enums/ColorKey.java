package enums;

import com.ralnevio.facesdk.R;

/**
 * Names the onboarding screen's five themable colours; each constant carries the colour resource
 * that CaptureResult.getColor reads when the host set no colour for it.
 */
public enum ColorKey {
    ONBOARDING_SCREEN_BACKGROUND(R.color.onboarding_background),
    ONBOARDING_SCREEN_START_BUTTON_BACKGROUND(R.color.onboarding_button),
    ONBOARDING_SCREEN_START_BUTTON_TITLE(R.color.onboarding_button_text),
    ONBOARDING_SCREEN_TITLE_LABEL_TEXT(R.color.onboarding_title),
    ONBOARDING_SCREEN_MESSAGE_LABEL_TEXT(R.color.onboarding_message);

    public final int defaultColor;

    ColorKey(int defaultColor) {
        this.defaultColor = defaultColor;
    }
}
