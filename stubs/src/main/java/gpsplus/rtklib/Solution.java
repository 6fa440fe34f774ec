// Stand-in for the GNSS engine library's solution record (gpsplus.rtklib, a wrapper of a native
// engine that cannot be had here): status, ECEF position in metres and UTC time.
package gpsplus.rtklib;

import gpsplus.rtklib.constants.SolutionStatus;

public class Solution {
    private final SolutionStatus mStatus;
    private final RtkCommon.Position3d mPosition;
    private final GTime mTime;

    public Solution(SolutionStatus status, RtkCommon.Position3d ecefPosition, long utcTimeMillis) {
        mStatus = status;
        mPosition = ecefPosition;
        mTime = new GTime(utcTimeMillis);
    }

    public SolutionStatus getSolutionStatus() {
        return mStatus;
    }

    public RtkCommon.Position3d getPosition() {
        return mPosition;
    }

    public GTime getTime() {
        return mTime;
    }
}
