// Stand-in for the GNSS engine library's constants (gpsplus.rtklib, a wrapper of a native engine
// that cannot be had here): only the values the SDK uses.
package gpsplus.rtklib.constants;

public enum StationPositionType {
    POS_IN_PRCOPT, RTCM_POS
}
