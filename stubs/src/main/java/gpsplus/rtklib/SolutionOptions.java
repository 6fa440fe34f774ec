// Stand-in for the GNSS engine library's solution output options (gpsplus.rtklib, a wrapper of a
// native engine that cannot be had here): only the option the SDK sets.
package gpsplus.rtklib;

public class SolutionOptions {
    private boolean mOutHead;

    public void setOutHead(boolean outHead) {
        mOutHead = outHead;
    }
}
