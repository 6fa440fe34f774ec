/*
 * Declares a location algorithm that starts from a Track, can be stopped, and reports location
 * changes to one registered callback; both start and stop may throw WzException.
 */
package com.cyrenex.android.location.impl.outloc;

import com.alibaba.pop.client.service.sdk.core.Track;
import com.cyrenex.android.location.api.WzException;

public interface WzOutLocationAlgorithm {


    /**
     * Lifecycle codes in created, started, stopped order; the interface holds no state, so
     * implementations must track it themselves.
     */
    public static final int RUNNING_STATUS_CREATED = 0x00000001;
    public static final int RUNNING_STATUS_STARTED = 0x00000002;
    public static final int RUNNING_STATUS_STOPPED = 0x00000003;


    public void start(Track track) throws WzException;

    public void stop() throws WzException;

    public void setLocationChangedCallback(WzOutLocationChangedCallback wzOutLocationChangedCallback);

}
