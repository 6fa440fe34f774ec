/*
 * Supplies the server config, Track and user info that SDK code reads through these three getters.
 */
package com.cyrenex.android.location.api.outloc;

import com.alibaba.pop.client.service.sdk.core.ServerConfig;
import com.alibaba.pop.client.service.sdk.core.Track;
import com.cyrenex.android.common.vo.UserInfo;

public interface WzSdkDataProvider {
    public ServerConfig getServerConfig();

    public Track getTrack();

    public UserInfo getUserInfo();
}
