package com.ralnevio.facesdk.view;
import android.content.Context; import android.graphics.RectF; import android.util.AttributeSet; import android.view.View; import java.util.List;
import fa.*;
public class FaceAreaView extends View {
    public FaceAreaView(Context c, AttributeSet a) { super(c, a); }
    public void setOvalAreas(List l, float sx, float sy, int w, int h) {}
    public static RectF mapOvalRect(FaceAreaView v, OvalArea a, float sx, float sy, int w, int h) { return new RectF(); }
    public RectF getOvalRectF() { return new RectF(); }
    public void setStage(ProcessingStage s) {}
    public boolean processOval(RectF r, FaceMessage m, Runnable end) { return false; }
    public void showResult(ha.CaptureResult r) {}
    public void setLightState(boolean on) {}
    public int getOverlayColor() { return 0; }
    public void setBackgroundOverlayTransparent(boolean t) {}
    public void showLowBrightness() {} public void hideLowBrightness() {} public void showHoldStill() {} public void hideHoldStill() {}
    public void showTurnHint() {} public void setFaceHoldStill(boolean b) {} public void resetHighlight() {}
    public void setProgress(float p) {} public void setCurrSector(int s) {} public void setTargetSector(int s) {}
    public void initSectors(int c) {} public void setNumSectors(int c) {} public void setRotation(int q) {}
}
