package com.ralnevio.facesdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** The outer oval split in sectors, the shown one highlighted, with an optional blinking arrow at it. */
public class SectorView extends SurfaceView {
    private static final int COLOR_SECTOR = 0x66FFFFFF;
    private static final int COLOR_SHOWN = 0xFFD500F9;
    private static final long BLINK_MS = 500;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Runnable blinker = this::blink;
    private int numSectors;
    private int shownSector = -1;
    private boolean arrowVisible;
    private boolean arrowOn;

    public SectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) { redraw(); }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { redraw(); }
            @Override public void surfaceDestroyed(SurfaceHolder holder) { }
        });
    }

    public void setNumSectors(int count) { numSectors = count; redraw(); }

    /** Called on every frame while a sector is shown, so only a change restarts the blinking. */
    public void showSector(int sector, boolean arrowVisible) {
        if (sector == shownSector && arrowVisible == this.arrowVisible) return;
        shownSector = sector;
        this.arrowVisible = arrowOn = arrowVisible;
        removeCallbacks(blinker);
        if (arrowVisible) postDelayed(blinker, BLINK_MS);
        redraw();
    }

    public void clearSectors() { shownSector = -1; stopAnimation(); }

    /** Stops the blinking and hides the arrow. */
    public void stopAnimation() {
        removeCallbacks(blinker);
        arrowVisible = arrowOn = false;
        redraw();
    }

    public int getShownSector() { return shownSector; }
    public boolean isArrowVisible() { return arrowVisible; }

    private void blink() {
        arrowOn = !arrowOn;
        redraw();
        postDelayed(blinker, BLINK_MS);
    }

    private void redraw() {
        Canvas canvas = getHolder().lockCanvas();
        if (canvas == null) return;
        drawSectors(canvas);
        getHolder().unlockCanvasAndPost(canvas);
    }

    private void drawSectors(Canvas canvas) {
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        if (shownSector < 0 || numSectors <= 0) return;
        float inset = paint.getStrokeWidth();
        RectF oval = new RectF(inset, inset, canvas.getWidth() - inset, canvas.getHeight() - inset);
        float sweep = 360f / numSectors;
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < numSectors; i++) {
            paint.setColor(i == shownSector ? COLOR_SHOWN : COLOR_SECTOR);
            // sector 0 starts at the top, clockwise; a small gap separates the sectors
            canvas.drawArc(oval, -90f + i * sweep + 1f, sweep - 2f, false, paint);
        }
        if (arrowOn) drawArrow(canvas, oval, -90f + (shownSector + 0.5f) * sweep);
    }

    /** A triangle from the oval's centre pointing at the given angle (degrees). */
    private void drawArrow(Canvas canvas, RectF oval, float angle) {
        float size = Math.min(oval.width(), oval.height()) / 6;
        Path arrow = new Path();
        arrow.moveTo(oval.centerX() + 2 * size, oval.centerY());
        arrow.lineTo(oval.centerX() + size, oval.centerY() - size / 2);
        arrow.lineTo(oval.centerX() + size, oval.centerY() + size / 2);
        arrow.close();
        paint.setColor(COLOR_SHOWN);
        paint.setStyle(Paint.Style.FILL);
        canvas.save();
        canvas.rotate(angle, oval.centerX(), oval.centerY());
        canvas.drawPath(arrow, paint);
        canvas.restore();
    }
}
