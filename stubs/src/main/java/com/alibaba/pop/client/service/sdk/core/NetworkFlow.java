/*
 * Stand-in for the cloud service's model jar (package com.alibaba.pop.client.service.sdk), which
 * cannot be had: bytes moved in one direction for a track.
 */
package com.alibaba.pop.client.service.sdk.core;

import java.io.Serializable;
import java.util.Date;

public class NetworkFlow implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String category;
    private long flowSize;
    private long trackId;
    private Date createTime;

    public NetworkFlow() {
    }

    public NetworkFlow(long id, String category, long flowSize, long trackId, Date createTime) {
        this.id = id;
        this.category = category;
        this.flowSize = flowSize;
        this.trackId = trackId;
        this.createTime = createTime;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public long getFlowSize() {
        return flowSize;
    }

    public void setFlowSize(long flowSize) {
        this.flowSize = flowSize;
    }

    public long getTrackId() {
        return trackId;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
