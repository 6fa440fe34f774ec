/*
 * Stand-in for the cloud service's model jar (package com.alibaba.pop.client.service.sdk), which
 * cannot be had: reply of checkTerminalVersion.
 */
package com.alibaba.pop.client.service.sdk.core;

import com.alibaba.pop.client.service.sdk.Result;

public class TerminalVersionResult extends Result<Object> {

    private static final long serialVersionUID = 1L;

    private boolean upgradeRequired;
    private String serverVersion;
    private String downloadUrl;

    public TerminalVersionResult() {
    }

    public boolean isUpgradeRequired() {
        return upgradeRequired;
    }

    public void setUpgradeRequired(boolean upgradeRequired) {
        this.upgradeRequired = upgradeRequired;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
