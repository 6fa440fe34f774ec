// Stand-in for the GNSS engine app's directory helpers (gpsplus.rtkgps.MainActivity, part of the
// native engine wrapper that cannot be had here): a per-app storage directory for engine files.
package gpsplus.rtkgps;

import android.content.Context;

import java.io.File;

public class MainActivity {

    private static File sFileStorageDirectory;

    public static void initApplicationDirectory(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, "RtkGps");
        dir.mkdirs();
        sFileStorageDirectory = dir;
    }

    public static File getFileStorageDirectory() {
        return sFileStorageDirectory;
    }
}
