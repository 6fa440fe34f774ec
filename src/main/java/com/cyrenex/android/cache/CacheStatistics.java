/*
 * Three callbacks report whether an access hit, how long a read took, and a write's cost together
 * with its size.
 */
package com.cyrenex.android.cache;

/**
 * Receives the cache's hit, read and write figures.
 */
public interface CacheStatistics {

    void hitProportion(boolean hited);

    void readPerformace(long readCost);

    void writePerformace(long writeCost, long size);
}
