/*
 * Tests one ChocolateCache file directly. It covers round trips that survive close and reopen,
 * keys with a numeric sub-key and a description, removal and clear kept in the file, and recovery
 * of a file copied before its first index was written. It also covers refusal of an oversized
 * description and the read heat count, with its cap in memory and in the header. Each test opens a
 * 2 MiB cache in a fresh temporary folder, and setUp gives that folder free space through
 * ShadowStatFs.
 */
package com.cyrenex.android.cache;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ChocolateCacheTest {

    /**
     * 2 MiB.
     */
    private static final int SIZE = 2 * 1024 * 1024;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String fileName;

    @Before
    public void setUp() {
        // free space as a device reports it; without it every write starts a new phase
        ShadowStatFs.registerStats(tmp.getRoot(), 100000, 100000, 100000);
        // The choc subfolder does not exist yet; open() must create it.
        fileName = new File(tmp.getRoot(), "choc/test.cache").getAbsolutePath();
    }

    private static String text(byte[] bytes) {
        return new String(bytes, UTF_8);
    }

    @Test
    public void entriesSurviveReopenAndGoWithRemoveAndClear() {
        ChocolateCache cache = ChocolateCache.open(fileName, SIZE);
        assertTrue(cache.write("plain", "one".getBytes(UTF_8)));
        assertTrue(cache.write("key", 7, "seven".getBytes(UTF_8), "about seven".getBytes(UTF_8)));
        assertTrue(cache.write("described", "two".getBytes(UTF_8), "d2".getBytes(UTF_8)));
        // Closing and reopening makes the reads below come from the file, not from memory.
        cache.close();

        cache = ChocolateCache.open(fileName, SIZE);
        assertEquals("one", text(cache.read("plain").mData));
        ChocolateCache.CacheObject seven = cache.read("key", 7);
        assertEquals("seven", text(seven.mData));
        assertEquals("about seven", text(seven.mDescription));
        // Without its sub-key 7, "key" finds nothing, so the sub-key is part of the entry's
        // identity.
        assertNull(cache.read("key"));
        assertEquals("d2", text(cache.read("described").mDescription));

        assertTrue(cache.remove("plain"));
        assertNull(cache.read("plain"));
        cache.close();

        // the removal is kept in the file too
        cache = ChocolateCache.open(fileName, SIZE);
        assertNull(cache.read("plain"));
        assertEquals("two", text(cache.read("described").mData));
        // A single clear() empties the cache; the reads after it miss both the keyed entry and the
        // described one.
        assertTrue(cache.clear());
        assertNull(cache.read("key", 7));
        assertNull(cache.read("described"));
        cache.close();
    }

    @Test
    public void aFileLeftWithoutItsFirstIndexStartsOverAndKeepsLaterWrites() throws Exception {
        ChocolateCache cache = ChocolateCache.open(fileName, SIZE);
        assertTrue(cache.write("old", "one".getBytes(UTF_8)));
        assertTrue(cache.clear());
        assertTrue(cache.write("lost", "two".getBytes(UTF_8)));
        // the file as a crash here leaves it: cleared, data written, no index flushed yet
        File crashed = new File(tmp.getRoot(), "choc/crashed.cache");
        // Copied while the cache is still open, so the copy holds the file as it was before
        // close() wrote the index.
        Files.copy(new File(fileName).toPath(), crashed.toPath());
        cache.close();

        cache = ChocolateCache.open(crashed.getAbsolutePath(), SIZE);
        // The recovered file must accept a write, and the reopen after it must see the new entry.
        assertTrue(cache.write("new", "three".getBytes(UTF_8)));
        cache.close();
        cache = ChocolateCache.open(crashed.getAbsolutePath(), SIZE);
        assertEquals("three", text(cache.read("new").mData));
        cache.close();
    }

    @Test
    public void aDescriptionTooLongForTheHeaderIsRefusedAndOverwritesNothing() {
        ChocolateCache cache = ChocolateCache.open(fileName, SIZE);
        assertTrue(cache.write("first", "one".getBytes(UTF_8)));
        // within the 5 MiB value limit, but past the header's 32767 for a description
        assertFalse(cache.write("big", "v".getBytes(UTF_8), new byte[40000]));
        // The entries on both sides of the refused write stay intact, so the refusal left no
        // partial record.
        assertTrue(cache.write("next", "two".getBytes(UTF_8)));
        assertNull(cache.read("big"));
        assertEquals("one", text(cache.read("first").mData));
        assertEquals("two", text(cache.read("next").mData));
        cache.close();
    }

    @Test
    public void heatOfAHotEntryStopsAtTheByteMaximum() {
        ChocolateCache cache = ChocolateCache.open(fileName, SIZE);
        cache.write("hot", "x".getBytes(UTF_8));
        byte heat = 0;
        // Heat rises with each read up to Byte.MAX_VALUE (127); 200 reads pass that, and it must
        // never wrap to a negative value.
        for (int i = 0; i < 200; i++) {
            heat = cache.read("hot").mHeated;
            assertTrue("heat after " + (i + 1) + " reads: " + heat, heat > 0);
        }
        assertEquals(Byte.MAX_VALUE, heat);
        cache.close();

        // the header keeps the count up to 30, so a reopened entry goes on from there
        cache = ChocolateCache.open(fileName, SIZE);
        // 30 restored from the header plus this read gives 31.
        assertEquals(31, cache.read("hot").mHeated);
        cache.close();
    }
}
