/*
 * Exercises the static Cache over its traveler and inhabitant tiers. It covers writes and reads
 * with and without a numeric sub-key, hit/miss statistics, promotion of a much-read entry,
 * removal, reopening from the files after close, a storage size past an int, and close after a
 * tier failed to open. ShadowStatFs supplies free space for the directory in use. Every test ends
 * with Cache.close(), so the static state does not leak into the next test.
 */
package com.cyrenex.android.cache;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Decodes an entry's bytes as UTF-8; a null entry throws NullPointerException.
     */
    private static String text(ChocolateCache.CacheObject co) {
        return new String(co.mData, UTF_8);
    }

    @Test
    public void tiersWriteReadRemoveAndCloseOverTheAppCache() {
        Context app = RuntimeEnvironment.getApplication();
        // Block count, free blocks and available blocks for the app cache directory.
        ShadowStatFs.registerStats(app.getCacheDir(), 1000000, 1000000, 1000000);
        // external storage is not mounted here, so the tiers go to the app's cache directory
        Cache.supportMultiProcess(app);
        // hits[0] counts hits and hits[1] counts misses, both filled by the listener below.
        final int[] hits = new int[2];
        Cache.setStatistics(new CacheStatistics() {
            @Override
            public void hitProportion(boolean hited) {
                hits[hited ? 0 : 1]++;
            }

            @Override
            public void readPerformace(long readCost) {
            }

            @Override
            public void writePerformace(long writeCost, long size) {
            }
        });
        try {
            assertTrue(Cache.write("route", "traveler".getBytes(UTF_8), Cache.TRAVELERS_CACHE));
            assertTrue(Cache.write("user", "inhabitant".getBytes(UTF_8), Cache.INHABITANTS_CACHE));
            // The 3 makes a separate entry: "user" and ("user", 3) both exist after this.
            assertTrue(Cache.write("user", 3, "third".getBytes(UTF_8), null, Cache.INHABITANTS_CACHE));
            assertEquals("traveler", text(Cache.read("route")));
            assertEquals("third", text(Cache.read("user", 3)));
            assertNull(Cache.read("none"));
            // one count per lookup, not one per tier searched
            assertEquals(2, hits[0]);
            assertEquals(1, hits[1]);
            assertTrue(Cache.getCacheSize() > 0);
            // The traveler tier lives in <cacheDir>/chocolate/<package>/chocolate4traveler.cache.
            assertTrue(new File(app.getCacheDir(), "chocolate/" + app.getPackageName()
                    + "/chocolate4traveler.cache").isFile());

            // a much-read inhabitant entry is copied into the storehouse, where later writes go
            for (int i = 0; i < 20; i++) {
                Cache.read("user");
            }
            assertTrue(Cache.write("user", "updated".getBytes(UTF_8), Cache.INHABITANTS_CACHE));
            // Reading back "updated" shows that the promoted copy does not hide the new value.
            assertEquals("updated", text(Cache.read("user")));

            assertTrue(Cache.remove("route", Cache.TRAVELERS_CACHE));
            assertNull(Cache.read("route"));
            assertTrue(Cache.remove("user", 3, Cache.INHABITANTS_CACHE));
            assertNull(Cache.read("user", 3));

            // close() drops the tiers; the next call sets them up again from the files
            Cache.close();
            // The value written before close comes back, so it reached the file.
            assertEquals("updated", text(Cache.read("user")));
        } finally {
            Cache.close();
        }
    }

    @Test
    public void aTerabyteCardStillOpensTheTiers() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 250,000,000 blocks of 4 KiB: the inhabitant share is about 3 GB, past an int
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(),
                250000000, 250000000, 250000000);
        try {
            assertTrue(Cache.write("user", "inhabitant".getBytes(UTF_8), Cache.INHABITANTS_CACHE));
            assertEquals("inhabitant", text(Cache.read("user")));
        } finally {
            Cache.close();
        }
    }

    @Test
    public void closeAfterTheTravelerFileFailedToOpen() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowStatFs.registerStats(app.getCacheDir(), 1000000, 1000000, 1000000);
        Cache.supportMultiProcess(app);
        // Redirects the cache root; it is reset with null in finally so later tests use the usual
        // root.
        Cache.setCacheDir("blocked");
        // a folder where the traveler file belongs keeps it from opening
        assertTrue(new File(app.getCacheDir(), "blocked/" + app.getPackageName()
                + "/chocolate4traveler.cache").mkdirs());
        try {
            // With the traveler file blocked, the write to the other tier fails as well.
            assertFalse(Cache.write("user", "inhabitant".getBytes(UTF_8), Cache.INHABITANTS_CACHE));
            // close() must not throw when a tier never opened.
            Cache.close();
        } finally {
            Cache.setCacheDir(null);
        }
    }
}
