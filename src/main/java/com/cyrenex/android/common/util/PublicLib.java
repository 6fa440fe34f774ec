/*
 * Reads this app's version code, version name and package name, turning any failure into 0 or an
 * empty string instead of an exception. Also draws random numbers scaled into a range.
 */
package com.cyrenex.android.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.Random;

public class PublicLib {

    private static PackageInfo getPackageInfo(Context context) throws Exception {
        // Flags 0 asks for the basic PackageInfo only, which is enough for the version fields.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static int getVersionCode(Context context) {
        try {
            return getPackageInfo(context).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            String name = getPackageInfo(context).versionName;
            // versionName can be null in PackageInfo, so it is mapped to an empty string as well.
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAppPackageName(Context context) {
        try {
            return context.getPackageName();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A uniform value in [min, max).
     */
    public static double showRandomNumber(double min, double max, Random random) {
        // nextDouble lies in [0, 1), so with min 2 and max 5, a draw of 0.5 gives 2 + 0.5 * 3 =
        // 3.5.
        return min + random.nextDouble() * (max - min);
    }
}
