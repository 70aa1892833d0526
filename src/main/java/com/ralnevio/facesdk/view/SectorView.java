package com.ralnevio.facesdk.view;
import android.content.Context; import android.util.AttributeSet; import android.view.SurfaceView;
public class SectorView extends SurfaceView {
    public SectorView(Context c, AttributeSet a) { super(c, a); }
    public void setNumSectors(int n) {} public void showSector(int s, boolean a) {} public void clearSectors() {} public void stopAnimation() {}
}
