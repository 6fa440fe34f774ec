package com.cyrenex.android.location;

import com.cyrenex.android.location.api.WzException;

import java.util.concurrent.TimeUnit;

/**
 * 异步返回的FutureTask，可用于获取WzSDKResult变量
 */
public interface WzSDKManagerFuture<V> {

    /**
     * 获得结果
     *
     * @return 返回WzSDKResult
     */
    public V getResult() throws WzException;


    /**
     * 获得结果
     *
     * @param timeout The maximum time to wait
     * @param units   The time unit of the timeout argument
     * @return 返回WzSDKResult
     */
    public V getResult(long timeout, TimeUnit units) throws WzException;

}
