/*
 * Stand-in for the cloud service's model jar (package com.alibaba.pop.client.service.sdk), which
 * cannot be had: reply of createUser; its data is the SDK's own UserInfo.
 */
package com.alibaba.pop.client.service.sdk.core;

import com.alibaba.pop.client.service.sdk.Result;
import com.cyrenex.android.common.vo.UserInfo;

public class UserInfoResult extends Result<UserInfo> {

    private static final long serialVersionUID = 1L;

    public UserInfoResult() {
    }
}
