/*
 * Stand-in for the cloud service's model jar (package com.alibaba.pop.client.service.sdk), which
 * cannot be had: reply of queryDevice / registerDevice.
 */
package com.alibaba.pop.client.service.sdk.loc;

import com.alibaba.pop.client.service.sdk.Result;

public class DeviceResult extends Result<Device> {

    private static final long serialVersionUID = 1L;

    public DeviceResult() {
    }
}
