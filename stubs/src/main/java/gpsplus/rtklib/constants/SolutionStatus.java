// Stand-in for the GNSS engine library's solution status (gpsplus.rtklib, a wrapper of a native
// engine that cannot be had here), with the engine's numeric ids.
package gpsplus.rtklib.constants;

public enum SolutionStatus {
    NONE(0), FIX(1), FLOAT(2), SBAS(3), DGPS(4), SINGLE(5), PPP(6), DR(7);

    private final int mRtklibId;

    SolutionStatus(int rtklibId) {
        mRtklibId = rtklibId;
    }

    public int getRtklibId() {
        return mRtklibId;
    }
}
