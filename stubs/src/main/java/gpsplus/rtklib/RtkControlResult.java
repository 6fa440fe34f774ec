// Stand-in for the GNSS engine library's status snapshot (gpsplus.rtklib, a wrapper of a native
// engine that cannot be had here).
package gpsplus.rtklib;

public class RtkControlResult {
    private Solution mSolution;

    void setSolution(Solution solution) {
        mSolution = solution;
    }

    public Solution getSolution() {
        return mSolution;
    }
}
