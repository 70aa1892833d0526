package da;

import com.ralnevio.facesdk.R;

/**
 * Collects string resource ids used by the capture screens in one static holder: eight guidance
 * hints, the error title and message, six processing-screen texts, two step labels and the session
 * type. The fields copy ids from the generated R class, so renaming a resource means updating the
 * matching field here. The private constructor keeps the class from being instantiated.
 */
public final class ResourceKeys {
    public static final int lowBrightnessHint = R.string.lowBrightnessHint;
    public static final int turnHeadHint = R.string.turnHeadHint;
    public static final int holdStillHint = R.string.holdStillHint;
    public static final int centerFaceHint = R.string.centerFaceHint;
    public static final int moveAwayHint = R.string.moveAwayHint;
    public static final int moveCloserHint = R.string.moveCloserHint;
    public static final int followArrowHint = R.string.followArrowHint;
    public static final int fitFaceHint = R.string.fitFaceHint;
    public static final int errorTitle = R.string.errorTitle;
    public static final int errorMessage = R.string.errorMessage;
    public static final int processingTitle = R.string.processingTitle;
    public static final int processingSubtitle = R.string.processingSubtitle;
    public static final int processingHint = R.string.processingHint;
    public static final int processingStatus = R.string.processingStatus;
    public static final int processingNote = R.string.processingNote;
    public static final int processingFooter = R.string.processingFooter;
    public static final int firstStep = R.string.firstStep;
    public static final int secondStep = R.string.secondStep;
    public static final int sessionType = R.string.sessionType;

    private ResourceKeys() {
    }
}
