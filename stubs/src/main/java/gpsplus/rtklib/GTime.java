// Stand-in for the GNSS engine library's time value (gpsplus.rtklib, a wrapper of a native engine
// that cannot be had here).
package gpsplus.rtklib;

public class GTime {
    private final long mUtcTimeMillis;

    public GTime(long utcTimeMillis) {
        mUtcTimeMillis = utcTimeMillis;
    }

    public long getUtcTimeMillis() {
        return mUtcTimeMillis;
    }
}
