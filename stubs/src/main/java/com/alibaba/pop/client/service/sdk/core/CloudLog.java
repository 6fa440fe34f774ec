/*
 * Stand-in for the cloud service's model jar (package com.alibaba.pop.client.service.sdk), which
 * cannot be had: a counted log entry of a track.
 */
package com.alibaba.pop.client.service.sdk.core;

import java.io.Serializable;
import java.util.Date;

public class CloudLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String code;
    private int count;
    private String message;
    private long trackId;
    private long ntripUserId;
    private Date createTime;

    public CloudLog() {
    }

    public CloudLog(long id, String code, int count, String message, long trackId, Date createTime) {
        this.id = id;
        this.code = code;
        this.count = count;
        this.message = message;
        this.trackId = trackId;
        this.createTime = createTime;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getTrackId() {
        return trackId;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    public long getNtripUserId() {
        return ntripUserId;
    }

    public void setNtripUserId(long ntripUserId) {
        this.ntripUserId = ntripUserId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
