/*
 * Stand-in for the cloud service's model jar (package com.alibaba.pop.client.service.sdk), which
 * cannot be had: reply of createTrack.
 */
package com.alibaba.pop.client.service.sdk.loc;

import com.alibaba.pop.client.service.sdk.Result;
import com.alibaba.pop.client.service.sdk.core.Track;

public class TrackResult extends Result<Track> {

    private static final long serialVersionUID = 1L;

    public TrackResult() {
    }
}
