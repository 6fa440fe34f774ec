/*
 * Static three-tier disk cache built on ChocolateCache: a FIFO traveler tier, an inhabitant tier
 * and an optional permanent storehouse tier. init() opens the tiers lazily on the first public
 * call. It sizes them from the capacity of external storage when that is mounted, otherwise from
 * the app cache directory, and splits that budget 20/60/20. Reads look in the storehouse, then the
 * inhabitant tier, then the traveler tier, and copy hot inhabitant entries up to the storehouse.
 * Writes go to the traveler tier or to the inhabitant/storehouse pair, depending on cacheType. The
 * configuration setters only take effect at the next init(), which means before first use or after
 * close().
 */
package com.cyrenex.android.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class Cache {
    
    private static final String TAG = "Cache";
    
    /**
     * Divisor applied to the external storage's total bytes, after the factor, to get the whole
     * cache budget.
     */
    private static final int SDCARD_PROPORTION = 204;

    /**
     * Same role for the app cache directory, so that location gets a smaller share of its disk
     * than external storage does.
     */
    private static final int APPCACHE_PROPORTION = 512;

    /**
     * An inhabitant hit whose mHeated value is at least this is also copied into the storehouse.
     */
    private static final int UPGRADE_THRESHOLD = 20;

    /**
     * Floor in bytes (5 MiB) for the whole budget when it is carved from the app cache directory;
     * smaller computed budgets are raised to this.
     */
    private static final int MIN_APPCACHE_CAPACITY = 5 * 1024 * 1024;

    /**
     * Floor in bytes (20 MiB) for the whole budget carved from external storage.
     */
    private static final int MIN_SDCARD_CAPACITY = 20 * 1024 * 1024;
    
    /**
     * Subdirectory name used under the storage root when setCacheDir was never called.
     */
    private static final String DEFAULT_DIR = "chocolate";
    
    /**
     * cacheType values; only TRAVELERS_CACHE is tested, so any other value selects the
     * inhabitant/storehouse path.
     */
    public static final int TRAVELERS_CACHE = 1;

    public static final int INHABITANTS_CACHE = 2;

    private static final String TRAVELER_FILE = "chocolate4traveler.cache";

    /**
     * The three proportions sum to 1, splitting the budget 20% traveler, 60% inhabitant, 20%
     * permanent.
     */
    private static final float TRAVELER_PROPORTION = 0.2f;

    private static final String INHABITANT_FILE = "chocolate4inhabitan.cache";

    private static final float INHABITANT_PROPORTION = 0.6f;
    
    private static final String PERMANENT_FILE = "chocolate4permanent.cache";

    private static final float PERMANENT_PROPORTION = 0.2f;
    
    /**
     * Null means DEFAULT_DIR; it is read once per init().
     */
    private static String sCacheDir = null;

    /**
     * Becomes true only after both the traveler and inhabitant tiers open; close() resets it so
     * the next call reopens.
     */
    private static boolean sInited = false;

    private static ChocolateCache sTravelerCache;

    private static ChocolateCache sInhabitantCache;

    /**
     * Permanent tier; it may stay null if its open fails, so every use is null-checked.
     */
    private static ChocolateCache sStorehouse;

    /**
     * Multiplier on the external-storage budget; 0 skips external storage entirely.
     */
    private static float sSdcardFactor = 1f;
    
    /**
     * Multiplier on the app-cache budget; 0 skips the app cache directory.
     */
    private static float sAppCacheFactor = 1f;

    /**
     * Application context, needed both for the app cache fallback and for the per-process
     * subdirectory.
     */
    private static Context sContext;
    
    /**
     * Caller's statistics sink: it receives hit/miss from read() and, through the adapter, timings
     * from the tiers.
     */
    private static CacheStatistics sStatistics;

    private static ChocolateCacheStatistics sChocolateStatistics;
    
    /**
     * Takes effect at the next init(); the value is joined under the chosen storage root.
     */
    public static void setCacheDir(String dir) {

        sCacheDir = dir;
    }

    /**
     * Storing the application context makes init() place files in a subdirectory named after the
     * current process, so each process of the app opens its own cache files; it also enables the
     * app-cache fallback.
     */
    public static void supportMultiProcess(Context context) {

        sContext = context.getApplicationContext();
    }

    public static void setSdcardFactor(float factor) {

        sSdcardFactor = factor;
    }

    public static void setAppCacheFactor(float factor) {

        sAppCacheFactor = factor;
    }
    
    /**
     * Ignored once the cache is initialized, so it must run before the first cache call or after
     * close().
     */
    public static synchronized void setStatistics(CacheStatistics statistics) {

        if (sInited)
            return;
        sStatistics = statistics;
    }

    /**
     * Returns null when init() fails, when key is empty, or when no tier holds the entry.
     */
    public static ChocolateCache.CacheObject read(String key, int category) {

        if (!init())
            return null;
        ChocolateCache.CacheObject co = null;
        if (TextUtils.isEmpty(key))
            return null;
        try {
            if (sStorehouse != null) {
                co = sStorehouse.read(key, category);
            }
            if (co != null) {
                return co;
            }
            co = sInhabitantCache.read(key, category);
            if (co != null) {
                // A hot inhabitant entry is copied up to the storehouse but also stays in the
                // inhabitant tier, and this read returns the inhabitant copy; e.g. mHeated 25
                // promotes, 19 does not.
                if (co.mHeated >= UPGRADE_THRESHOLD) {
                    if (sStorehouse != null) {
                        sStorehouse.write(key, category, co.mData, co.mDescription);
                    }
                }
                return co;
            }
            co = sTravelerCache.read(key, category);
        } finally {
            if (sStatistics != null) {
                if (co != null) {
                    sStatistics.hitProportion(true);
                } else {
                    sStatistics.hitProportion(false);
                }
            }
        }
        return co;
    }

    /**
     * Category 0 is the default used by every overload that omits it.
     */
    public static ChocolateCache.CacheObject read(String key) {

        return read(key, 0);
    }

    /**
     * Concatenates the categories each tier holds for key: traveler first, then inhabitant, then
     * storehouse. A category present in two tiers appears twice; e.g. traveler {0} and inhabitant
     * {0, 3} give {0, 0, 3}. Returns null when no tier reports any.
     */
    public static int[] hasCategorys(String key) {

        if (!init())
            return null;
        int[] tCategorys = sTravelerCache.hasCategorys(key);
        int[] iCategorys = sInhabitantCache.hasCategorys(key);
        int[] pCategorys = null;
        if (sStorehouse != null) {
            pCategorys = sStorehouse.hasCategorys(key);
        }
        int len = 0;
        if (tCategorys != null)
            len += tCategorys.length;
        if (iCategorys != null)
            len += iCategorys.length;
        if (pCategorys != null)
            len += pCategorys.length;
        if (len == 0)
            return null;
        int[] categorys = new int[len];
        len = 0;
        if (tCategorys != null) {
            System.arraycopy(tCategorys, 0, categorys, len, tCategorys.length);
            len += tCategorys.length;
        }
        if (iCategorys != null) {
            System.arraycopy(iCategorys, 0, categorys, len, iCategorys.length);
            len += iCategorys.length;
        }
        if (pCategorys != null) {
            System.arraycopy(pCategorys, 0, categorys, len, pCategorys.length);
            len += pCategorys.length;
        }
        return categorys;
    }

    /**
     * TRAVELERS_CACHE touches only the traveler tier, so any inhabitant or storehouse copy of the
     * key stays readable.
     */
    public static boolean remove(String key, int category, int cacheType) {

        if (!init())
            return false;
        if (cacheType == TRAVELERS_CACHE) {
            return sTravelerCache.remove(key, category);
        } else {
            boolean ret = true;
            if (sStorehouse != null) {
                ret = sStorehouse.remove(key, category);
            }
            // Both tiers are removed from: a remove with nothing to remove also reports true, so
            // short-circuiting would leave the inhabitant copy for read() to find.
            return sInhabitantCache.remove(key, category) && ret;
        }
    }

    public static boolean remove(String key, int cacheType) {

        return remove(key, 0, cacheType);
    }

    /**
     * Non-traveler writes update the storehouse only when it already holds this key and category;
     * otherwise they land in the inhabitant tier, so new entries reach the storehouse only through
     * promotion in read().
     */
    public static boolean write(String key, int category, byte[] value, byte[] description,
            int cacheType) {

        if (!init())
            return false;
        if (cacheType == TRAVELERS_CACHE) {
            return sTravelerCache.write(key, category, value, description);
        } else {
            boolean exist = false;
            if (sStorehouse != null) {
                exist = sStorehouse.hasCache(key, category);
            }
            if (exist) {
                return sStorehouse.write(key, category, value, description);
            } else {
                return sInhabitantCache.write(key, category, value, description);
            }
        }
    }

    public static boolean write(String key, byte[] value, byte[] description, int cacheType) {

        return write(key, 0, value, description, cacheType);
    }

    public static boolean write(String key, byte[] value, int cacheType) {

        return write(key, 0, value, null, cacheType);
    }

    /**
     * The && chain stops at the first tier whose clear() returns false and skips the remaining
     * tiers, in the order storehouse, traveler, inhabitant.
     */
    public static boolean clear() {

        if (!init())
            return false;
        boolean ret = true;
        if (sStorehouse != null) {
            ret = ret && sStorehouse.clear();
        }
        ret = ret && sTravelerCache.clear();
        ret = ret && sInhabitantCache.clear();
        return ret;
    }

    /**
     * Sum of the tiers' reported sizes; 0 when init() fails.
     */
    public static long getCacheSize() {

        if (!init())
            return 0;
        long size = 0;
        if (sStorehouse != null) {
            size += sStorehouse.getCacheSize();
        }
        size += sTravelerCache.getCacheSize();
        size += sInhabitantCache.getCacheSize();
        return size;
    }

    /**
     * Closes the open tiers but keeps the references; the next public call sees sInited false,
     * runs init() and replaces them with freshly opened caches.
     */
    public static synchronized void close() {

        // 关闭之后重新分配一遍
        sInited = false;
        if (sStorehouse != null) {
            sStorehouse.close();
        }
        // Either tier is still null before first use or after an open that failed.
        if (sTravelerCache != null) {
            sTravelerCache.close();
        }
        if (sInhabitantCache != null) {
            sInhabitantCache.close();
        }
    }

    /**
     * A false return leaves sInited false, so every later public call retries. External storage is
     * preferred when it is mounted and its factor is nonzero; otherwise the app cache directory is
     * used when a context was supplied and its factor is nonzero.
     */
    private synchronized static boolean init() {

        if (sInited) {
            return true;
        }
        String dir = sCacheDir;
        if (dir == null) {
            dir = DEFAULT_DIR;
        }
        // One adapter is shared by all tiers and kept across close()/init() cycles.
        if (sChocolateStatistics == null) {
            sChocolateStatistics = new ChocolateCacheStatistics();
        }
        // sdcard优先
        String state = Environment.getExternalStorageState();
        // sdcard可写
        if (null != state && state.equals(Environment.MEDIA_MOUNTED) && sSdcardFactor != 0) {
            String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            StatFs sfs = new StatFs(sdcardPath);
            long totalSize = 0;
            // The cast comes before the multiply, so block size times block count is computed in
            // long.
            totalSize = (long)sfs.getBlockSize() * sfs.getBlockCount();
            // Example: 32 GiB total with factor 1 gives about 168 MB, and 0.2/0.6/0.2 then yields
            // roughly 33.7, 101 and 33.7 MB. With 2 GiB total the quotient is about 10.5 MB, and
            // the next line raises it to 20 MiB, split 4/12/4 MiB.
            totalSize = (long)(totalSize * sSdcardFactor / SDCARD_PROPORTION);
            totalSize = (totalSize < MIN_SDCARD_CAPACITY) ? MIN_SDCARD_CAPACITY : totalSize;
            long tSize = (long)(totalSize * TRAVELER_PROPORTION);
            long iSize = (long)(totalSize * INHABITANT_PROPORTION);
            long pSize = (long)(totalSize * PERMANENT_PROPORTION);
            Log.i(TAG, "sdcard dir; traveler size：" + tSize + " inhabitant size: " + iSize
                    + " permanent size: " + pSize);
            File dirFile = new File(sdcardPath, dir);
            // With supportMultiProcess set, files go under root/dir/processName; if the process
            // name is not found, they stay directly under root/dir.
            if (sContext != null) {
                String processName = getProcessName(sContext);
                if (processName != null) {
                    dirFile = new File(dirFile, processName);
                }
            }
            File travelerFile = new File(dirFile, TRAVELER_FILE);
            File inhabitantFile = new File(dirFile, INHABITANT_FILE);
            File permanentFile = new File(dirFile, PERMANENT_FILE);

            // ChocolateCache.open takes an int size, so budgets above Integer.MAX_VALUE are
            // clamped.
            sInhabitantCache = ChocolateCache.open(inhabitantFile.getAbsolutePath(),
                    (int)Math.min(iSize, Integer.MAX_VALUE));
            sTravelerCache = ChocolateCache.open(travelerFile.getAbsolutePath(),
                    (int)Math.min(tSize, Integer.MAX_VALUE));
            sStorehouse = ChocolateCache.open(permanentFile.getAbsolutePath(),
                    (int)Math.min(pSize, Integer.MAX_VALUE));

            if (sTravelerCache != null) {
                // Only the traveler tier is switched to FIFO mode.
                sTravelerCache.set2FIFO(true);
                sTravelerCache.setStatistics(sChocolateStatistics);
            }

            if (sInhabitantCache != null) {
                sInhabitantCache.setStatistics(sChocolateStatistics);
            }

            if (sStorehouse != null) {
                sStorehouse.setStatistics(sChocolateStatistics);
            }

            // The storehouse is optional: its failure alone does not block initialization.
            if (sInhabitantCache != null && sTravelerCache != null) {
                sInited = true;
            }

            return sInited;
        } else if (sContext != null
                && sAppCacheFactor != 0
                && sContext.getCacheDir() != null) {
            // Fallback when external storage is unmounted or disabled by a zero factor.
            String appPath = sContext.getCacheDir().getAbsolutePath();
            StatFs sfs = new StatFs(appPath);
            long totalSize = 0;
            totalSize = (long)sfs.getBlockSize() * sfs.getBlockCount();
            // Example: a 1 GiB partition gives 2 MiB, which the next line raises to the 5 MiB
            // floor, split 1/3/1 MiB.
            totalSize = (long)(totalSize * sAppCacheFactor / APPCACHE_PROPORTION);
            totalSize = (totalSize < MIN_APPCACHE_CAPACITY) ? MIN_APPCACHE_CAPACITY : totalSize;
            long tSize = (long)(totalSize * TRAVELER_PROPORTION);
            long iSize = (long)(totalSize * INHABITANT_PROPORTION);
            long pSize = (long)(totalSize * PERMANENT_PROPORTION);
            Log.i(TAG, "app cache dir;traveler size：" + tSize + " inhabitant size: " + iSize
                    + " permanent size: " + pSize);

            File dirFile = new File(appPath, dir);
            if (sContext != null) {
                String processName = getProcessName(sContext);
                if (processName != null) {
                    dirFile = new File(dirFile, processName);
                }
            }

            File travelerFile = new File(dirFile, TRAVELER_FILE);
            File inhabitantFile = new File(dirFile, INHABITANT_FILE);
            File permanentFile = new File(dirFile, PERMANENT_FILE);

            sInhabitantCache = ChocolateCache.open(inhabitantFile.getAbsolutePath(),
                    (int)Math.min(iSize, Integer.MAX_VALUE));
            sTravelerCache = ChocolateCache.open(travelerFile.getAbsolutePath(),
                    (int)Math.min(tSize, Integer.MAX_VALUE));
            sStorehouse = ChocolateCache.open(permanentFile.getAbsolutePath(),
                    (int)Math.min(pSize, Integer.MAX_VALUE));

            if (sTravelerCache != null) {
                sTravelerCache.set2FIFO(true);
                sTravelerCache.setStatistics(sChocolateStatistics);
            }
            if (sInhabitantCache != null) {
                sInhabitantCache.setStatistics(sChocolateStatistics);
            }

            if (sStorehouse != null) {
                sStorehouse.setStatistics(sChocolateStatistics);
            }

            if (sInhabitantCache != null && sTravelerCache != null) {
                sInited = true;
            }

            return sInited;
        }
        // Neither location is usable, so nothing is opened and callers see the cache as
        // unavailable.
        return sInited;
    }

    /**
     * Scans the running app processes for this process's pid and returns its name, or null when
     * none matches.
     */
    private static String getProcessName(Context context)
    {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager)context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
                .getRunningAppProcesses())
        {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    /**
     * Adapter installed into every tier. Timings are forwarded to whatever sStatistics is at call
     * time, while per-tier hit reports are dropped; hit/miss reaches sStatistics only from read(),
     * once per lookup.
     */
    static class ChocolateCacheStatistics implements CacheStatistics {

        @Override
        public void hitProportion(boolean hited) {

        }

        @Override
        public void readPerformace(long readCost) {

            if (sStatistics != null) {
                sStatistics.readPerformace(readCost);
            }
        }

        @Override
        public void writePerformace(long writeCost, long size) {

            if (sStatistics != null) {
                sStatistics.writePerformace(writeCost, size);
            }
        }
    }
}
