/*
 * Single-method hook through which a caller supplies a ServerConfig when asked.
 */
package com.cyrenex.android.location.api.outloc;

import com.alibaba.pop.client.service.sdk.core.ServerConfig;

public interface WzServerConfigCallback {
    public ServerConfig getServerConfig();
}
