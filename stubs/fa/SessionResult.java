// Part of the stand-in for the device face engine.
package fa;

import java.util.List;

/** What a started session offers: the inner and the outer oval, and the number of sectors. */
public final class SessionResult {
    public final List<OvalArea> ovalAreas;
    public final int sectorCount;

    public SessionResult(List<OvalArea> ovalAreas, int sectorCount) {
        this.ovalAreas = ovalAreas;
        this.sectorCount = sectorCount;
    }
}
