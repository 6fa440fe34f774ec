// Stand-in for the GNSS engine library's coordinate helpers (gpsplus.rtklib, a wrapper of a native
// engine that cannot be had here). The WGS-84 conversions are computed for real; angles in radians.
package gpsplus.rtklib;

public class RtkCommon {

    private static final double RE_WGS84 = 6378137.0;
    private static final double FE_WGS84 = 1.0 / 298.257223563;

    public static class Position3d {
        private final double[] mValues;

        public Position3d(double x, double y, double z) {
            mValues = new double[] {x, y, z};
        }

        public double[] getValues() {
            return mValues.clone();
        }

        public double getLat() {
            return mValues[0];
        }

        public double getLon() {
            return mValues[1];
        }

        public double getHeight() {
            return mValues[2];
        }
    }

    public static double norm(double[] a) {
        double sum = 0;
        for (double v : a) {
            sum += v * v;
        }
        return Math.sqrt(sum);
    }

    /** Geodetic (lat, lon in radians, height in m) to ECEF (m); written into dst when given. */
    public static Position3d pos2ecef(double lat, double lon, double height, Position3d dst) {
        double e2 = FE_WGS84 * (2.0 - FE_WGS84);
        double sinp = Math.sin(lat), cosp = Math.cos(lat);
        double v = RE_WGS84 / Math.sqrt(1.0 - e2 * sinp * sinp);
        double x = (v + height) * cosp * Math.cos(lon);
        double y = (v + height) * cosp * Math.sin(lon);
        double z = (v * (1.0 - e2) + height) * sinp;
        if (dst == null) {
            return new Position3d(x, y, z);
        }
        dst.mValues[0] = x;
        dst.mValues[1] = y;
        dst.mValues[2] = z;
        return dst;
    }

    /** ECEF (m) to geodetic: lat, lon in radians, height in m (iterative, as the engine does it). */
    public static Position3d ecef2pos(Position3d ecef) {
        double[] r = ecef.mValues;
        double e2 = FE_WGS84 * (2.0 - FE_WGS84);
        double r2 = r[0] * r[0] + r[1] * r[1];
        double z = r[2], zk = 0.0, v = RE_WGS84, sinp;
        while (Math.abs(z - zk) >= 1E-4) {
            zk = z;
            sinp = z / Math.sqrt(r2 + z * z);
            v = RE_WGS84 / Math.sqrt(1.0 - e2 * sinp * sinp);
            z = r[2] + v * e2 * sinp;
        }
        double lat = r2 > 1E-12 ? Math.atan(z / Math.sqrt(r2)) : (r[2] > 0.0 ? Math.PI / 2.0 : -Math.PI / 2.0);
        double lon = r2 > 1E-12 ? Math.atan2(r[1], r[0]) : 0.0;
        double height = Math.sqrt(r2 + z * z) - v;
        return new Position3d(lat, lon, height);
    }
}
