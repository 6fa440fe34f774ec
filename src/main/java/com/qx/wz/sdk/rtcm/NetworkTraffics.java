/*
 * Holds one traffic sample by wrapping a NetworkFlow and translating between the numeric types 1
 * to 4 used by the database and dispatchers and the NetworkFlow category strings. Every getter and
 * setter works directly on the wrapped flow, and toNetworkFlow hands out that same instance, so
 * later setter calls change the returned flow too.
 */
package com.qx.wz.sdk.rtcm;

import com.alibaba.pop.client.service.sdk.core.NetworkFlow;

import java.util.Date;

/**
 * Network traffic entity for local persistence.
 */
public class NetworkTraffics {
    private NetworkFlow mNetworkFlow;

    /**
     * The null category reads back through getType as type 2.
     */
    public NetworkTraffics() {
        mNetworkFlow = new NetworkFlow(0, null, 0, 0, new Date());
    }

    public NetworkTraffics(
            long id, long trackId, int type, long traffics, Date createTime) {
        String category = type2category(type);
        mNetworkFlow = new NetworkFlow(id, category, traffics, trackId, createTime);
    }

    public long getId() {
        return mNetworkFlow.getId();
    }

    public void setId(long id) {
        mNetworkFlow.setId(id);
    }

    public long getTrackId() {
        return mNetworkFlow.getTrackId();
    }

    public void setTrackId(long trackId) {
        mNetworkFlow.setTrackId(trackId);
    }

    /**
     * The type is rebuilt from the stored category on each call, so any category outside the four
     * names reads as 2.
     */
    public int getType() {
        String category = mNetworkFlow.getCategory();
        return category2type(category);
    }

    public void setType(int type) {
        String category = type2category(type);
        mNetworkFlow.setCategory(category);
    }

    public long getTraffics() {
        return mNetworkFlow.getFlowSize();
    }

    public void setTraffics(long traffics) {
        mNetworkFlow.setFlowSize(traffics);
    }

    public Date getCreateTime() {
        return mNetworkFlow.getCreateTime();
    }

    public void setCreateTime(Date createTime) {
        mNetworkFlow.setCreateTime(createTime);
    }

    /**
     * Unknown types fall back to "OUT".
     */
    private String type2category(int type) {
        // For example, type 0 from an unlisted event category is stored as OUT and reads back as
        // 2, so that round trip does not keep the original number.
        String category = "OUT";
        switch (type) {
            case 1:
                category = "IN";
                break;

            case 2:
                category = "OUT";
                break;

            case 3:
                category = "IN_NTRIP";
                break;

            case 4:
                category = "OUT_NTRIP";
                break;
        }

        return category;
    }

    /**
     * The inverse of type2category for types 1-4; null or unknown categories give 2.
     */
    private int category2type(String category) {
        int type = 2;
        if ("IN".equals(category)) {
            type = 1;

        } else if ("OUT".equals(category)) {
            type = 2;

        } else if ("IN_NTRIP".equals(category)) {
            type = 3;

        } else if ("OUT_NTRIP".equals(category)) {
            type = 4;
        }

        return type;
    }

    /**
     * Returns the wrapped object itself, which the traffic dispatcher puts straight into its
     * upload list.
     */
    public NetworkFlow toNetworkFlow() {
        return mNetworkFlow;
    }
}
