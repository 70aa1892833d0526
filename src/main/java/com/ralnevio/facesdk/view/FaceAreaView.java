package com.ralnevio.facesdk.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import fa.FaceMessage;
import fa.OvalArea;
import fa.ProcessingStage;
import ha.CaptureResult;
import java.util.List;

/** Dark overlay over the camera preview with the oval cut-out the face must fit. */
public class FaceAreaView extends View {
    private static final int OVERLAY_DARK = 0xB3000000;
    private static final int OVERLAY_LIGHT = 0xF2FFFFFF;
    private static final int COLOR_NORMAL = 0xFF2196F3;
    private static final int COLOR_HOLD_STILL = 0xFFFFC107;
    private static final int COLOR_LOW_BRIGHTNESS = 0xFFFF6D00;
    private static final int COLOR_SUCCESS = 0xFF43A047;
    private static final int COLOR_FAILURE = 0xFFE53935;
    private static final int COLOR_PROGRESS = 0xFF00E5FF;
    private static final int COLOR_HINT = 0xFFD500F9;

    private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path overlayPath = new Path();

    private OvalArea inner;
    private OvalArea outer;
    private float scaleX;
    private float scaleY;
    private ProcessingStage stage = ProcessingStage.eFL_ProcessingStage_Normal;

    private ValueAnimator ovalAnimator;
    private RectF faceTarget;
    private float animFraction;

    private CaptureResult result;
    private boolean lightOn;
    private boolean overlayTransparent;
    private boolean lowBrightness;
    private boolean holdStill;
    private boolean turnHint;
    private float progress;
    private int currSector = -1;
    private int targetSector = -1;
    private int numSectors;
    private boolean[] doneSectors = new boolean[0];
    private int quarterTurns;

    public FaceAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(4 * density);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(18 * density);
        overlayPath.setFillType(Path.FillType.EVEN_ODD);
    }

    public void setOvalAreas(List ovalAreas, float scaleX, float scaleY, int viewWidth, int viewHeight) {
        inner = (OvalArea) ovalAreas.get(0);
        outer = (OvalArea) ovalAreas.get(1);
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        invalidate();
    }

    public static RectF mapOvalRect(FaceAreaView view, OvalArea area, float scaleX, float scaleY, int viewWidth, int viewHeight) {
        float cx = area.center.x * scaleX;
        float cy = area.center.y * scaleY;
        float rx = area.radius.x * scaleX;
        float ry = area.radius.y * scaleY;
        return new RectF(cx - rx, cy - ry, cx + rx, cy + ry);
    }

    /** The oval currently targeted, in view pixels; empty before setOvalAreas. */
    public RectF getOvalRectF() {
        OvalArea area = stage == ProcessingStage.eFL_ProcessingStage_Near ? outer : inner;
        return area == null ? new RectF() : mapOvalRect(this, area, scaleX, scaleY, getWidth(), getHeight());
    }

    public void setStage(ProcessingStage stage) { this.stage = stage; invalidate(); }

    /** Animates the drawn oval toward the face box and back; onEnd runs when it is back. */
    public boolean processOval(RectF faceRect, FaceMessage message, Runnable onEnd) {
        if (faceRect == null) return false;
        if (ovalAnimator != null) ovalAnimator.cancel();
        faceTarget = new RectF(faceRect.left * scaleX, faceRect.top * scaleY, faceRect.right * scaleX, faceRect.bottom * scaleY);
        ovalAnimator = ValueAnimator.ofFloat(0f, 1f);
        ovalAnimator.setDuration(300);
        ovalAnimator.setRepeatCount(1);
        ovalAnimator.setRepeatMode(ValueAnimator.REVERSE);
        ovalAnimator.addUpdateListener(a -> {
            animFraction = (float) a.getAnimatedValue();
            invalidate();
        });
        ovalAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animFraction = 0f;
                invalidate();
                onEnd.run();
            }
        });
        ovalAnimator.start();
        return true;
    }

    /** Draws the outline in the success or failure colour with the message under the oval; null clears it. */
    public void showResult(CaptureResult result) { this.result = result; invalidate(); }

    public void setLightState(boolean on) { lightOn = on; invalidate(); }

    public int getOverlayColor() {
        return lightOn ? OVERLAY_LIGHT : OVERLAY_DARK;
    }

    public void setBackgroundOverlayTransparent(boolean transparent) { overlayTransparent = transparent; invalidate(); }

    public void showLowBrightness() { lowBrightness = true; invalidate(); }
    public void hideLowBrightness() { lowBrightness = false; invalidate(); }
    public void showHoldStill() { setFaceHoldStill(true); }
    public void hideHoldStill() { setFaceHoldStill(false); }
    public void setFaceHoldStill(boolean holdStill) { this.holdStill = holdStill; invalidate(); }
    public void showTurnHint() { turnHint = true; invalidate(); }
    public void resetHighlight() { turnHint = false; invalidate(); }
    public void setProgress(float progress) { this.progress = progress; invalidate(); }
    /** The sector the face is turned to; SectorView shows it, here it is only kept. */
    public void setCurrSector(int sector) { currSector = sector; }
    public void setNumSectors(int count) { numSectors = count; invalidate(); }

    public void initSectors(int count) { doneSectors = new boolean[count]; invalidate(); }

    /** A new target means the previous one was reached: it is drawn as done. */
    public void setTargetSector(int sector) {
        if (targetSector != sector && targetSector >= 0 && targetSector < doneSectors.length) doneSectors[targetSector] = true;
        targetSector = sector;
        invalidate();
    }

    /** Sensor orientation in quarter turns (0-3); rotates the sector numbering, not the view. */
    public void setRotation(int quarterTurns) { this.quarterTurns = quarterTurns & 3; invalidate(); }

    public boolean isLowBrightnessShown() { return lowBrightness; }
    public boolean isHoldStillShown() { return holdStill; }
    public boolean isTurnHintShown() { return turnHint; }
    public float getProgress() { return progress; }
    public int getCurrSector() { return currSector; }
    public CaptureResult getResult() { return result; }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF oval = getOvalRectF();
        if (faceTarget != null && animFraction > 0f) {
            oval.set(lerp(oval.left, faceTarget.left), lerp(oval.top, faceTarget.top),
                    lerp(oval.right, faceTarget.right), lerp(oval.bottom, faceTarget.bottom));
        }
        overlayPaint.setColor(overlayTransparent ? 0 : getOverlayColor());
        overlayPath.reset();
        overlayPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        overlayPath.addOval(oval, Path.Direction.CW);
        canvas.drawPath(overlayPath, overlayPaint);
        if (oval.isEmpty()) return;
        strokePaint.setColor(outlineColor());
        canvas.drawOval(oval, strokePaint);
        if (result != null) {
            textPaint.setColor(strokePaint.getColor());
            canvas.drawText(String.valueOf(result.getMessage()), oval.centerX(), oval.bottom + 2 * textPaint.getTextSize(), textPaint);
            return;
        }
        strokePaint.setColor(COLOR_PROGRESS);
        canvas.drawArc(oval, -90f, 360f * progress, false, strokePaint);
        if (numSectors <= 0) return;
        float sweep = 360f / numSectors;
        for (int i = 0; i < Math.min(numSectors, doneSectors.length); i++) {
            if (doneSectors[i]) canvas.drawArc(oval, sectorStart(i), sweep, false, strokePaint);
        }
        if (turnHint && targetSector >= 0 && targetSector < numSectors) {
            strokePaint.setColor(COLOR_HINT);
            canvas.drawArc(oval, sectorStart(targetSector), sweep, false, strokePaint);
        }
    }

    private int outlineColor() {
        if (result != null) return result.isSuccess() ? COLOR_SUCCESS : COLOR_FAILURE;
        if (lowBrightness) return COLOR_LOW_BRIGHTNESS;
        return holdStill ? COLOR_HOLD_STILL : COLOR_NORMAL;
    }

    /** Start angle in degrees of a sector: sector 0 at the top, clockwise, turned by the sensor rotation. */
    private float sectorStart(int sector) {
        return -90f + quarterTurns * 90f + sector * 360f / numSectors;
    }

    private float lerp(float from, float to) {
        return from + (to - from) * animFraction;
    }
}
