/*
 * Stand-in for the cloud service's model jar (package com.alibaba.pop.client.service.sdk), which
 * cannot be had: reply of checkVersion.
 */
package com.alibaba.pop.client.service.sdk.core;

import com.alibaba.pop.client.service.sdk.Result;

public class VersionResult extends Result<Object> {

    private static final long serialVersionUID = 1L;

    private boolean upgradeRequired;
    private ServerConfig serverConfig;

    public VersionResult() {
    }

    public boolean isUpgradeRequired() {
        return upgradeRequired;
    }

    public void setUpgradeRequired(boolean upgradeRequired) {
        this.upgradeRequired = upgradeRequired;
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public void setServerConfig(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }
}
