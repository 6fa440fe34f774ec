/*
 * getOrLoad first asks the loader to turn whatever Cache.read returned for the key into a result.
 * Only when buildData returns null does it call loadAndBuildCache, which gets the same entry so it
 * can reuse parts of it. A returned cacheObject with non-null mData is written back under the
 * caller's cacheType. Otherwise nothing is stored, but the fetched result is still returned.
 */
package com.cyrenex.android.cache;

/**
 * Read-through over {@link Cache} for the RPC path: the stored entry (or null) goes to
 * buildData; when that gives nothing, the loader fetches, the new entry is written back under the
 * same key, and the fetched result is returned.
 */
public class CacheHelper {

    public interface CacheDataLoader {

        /**
         * The usable result held by cacheObject, or null to load.
         */
        Object buildData(ChocolateCache.CacheObject cacheObject);

        ResultAndCache loadAndBuildCache(String key, ChocolateCache.CacheObject cacheObject)
                throws Exception;
    }

    public static class ResultAndCache {
        public Object result;
        public ChocolateCache.CacheObject cacheObject;
    }

    public static Object getOrLoad(String key, int cacheType, CacheDataLoader loader)
            throws Exception {
        ChocolateCache.CacheObject cacheObject = Cache.read(key);
        // The entry may be null here, so buildData must handle a miss itself.
        Object data = loader.buildData(cacheObject);
        if (data != null) {
            return data;
        }
        ResultAndCache resultAndCache = loader.loadAndBuildCache(key, cacheObject);
        // A loader can return a result with no cacheObject, or one with null mData, to skip the
        // write.
        if (resultAndCache.cacheObject != null && resultAndCache.cacheObject.mData != null) {
            Cache.write(key, resultAndCache.cacheObject.mData,
                    resultAndCache.cacheObject.mDescription, cacheType);
        }
        return resultAndCache.result;
    }
}
