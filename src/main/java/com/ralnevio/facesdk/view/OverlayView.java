package com.ralnevio.facesdk.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import fa.ProcessingStage;

/** The liveness screen's pulsing ring; larger in the Near stage. */
public class OverlayView extends View {
    private static final int COLOR_RING = 0xFF2196F3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator pulse;
    private float pulseValue;
    private ProcessingStage stage = ProcessingStage.eFL_ProcessingStage_Normal;

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(COLOR_RING);
    }

    public void start() {
        stop();
        pulse = ValueAnimator.ofFloat(0f, 1f);
        pulse.setDuration(800);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.addUpdateListener(a -> {
            pulseValue = (float) a.getAnimatedValue();
            invalidate();
        });
        pulse.start();
    }

    public void stop() {
        if (pulse != null) pulse.cancel();
        pulse = null;
    }

    public void reset() {
        stop();
        stage = ProcessingStage.eFL_ProcessingStage_Normal;
        pulseValue = 0f;
        invalidate();
    }

    public void setStage(ProcessingStage stage) { this.stage = stage; invalidate(); }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop(); // an endless animator would outlive the screen
    }

    public boolean isRunning() { return pulse != null; }
    public ProcessingStage getStage() { return stage; }

    @Override
    protected void onDraw(Canvas canvas) {
        float scale = stage == ProcessingStage.eFL_ProcessingStage_Near ? 0.45f : 0.35f;
        float radius = Math.min(getWidth(), getHeight()) * scale;
        float density = getResources().getDisplayMetrics().density;
        paint.setStrokeWidth((3 + 5 * pulseValue) * density);
        paint.setAlpha((int) (255 * (1f - 0.6f * pulseValue)));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
