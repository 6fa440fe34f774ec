/*
 * Carries one request on its way to the wire: the client and policy it came from, the API name
 * with its ordered parameters, and where its answer is cached.
 */
package com.cyrenex.android.net;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One call to the cloud service: API name, parameters, and cache settings of @Cache methods.
 */
public class POPMessage {

    public POPClient client;
    public POPClientPolicy policy;
    public String protocol;
    public String name;
    /**
     * LinkedHashMap keeps the parameters in the order they were put.
     */
    public Map<String, Object> params = new LinkedHashMap<String, Object>();
    /**
     * 0 for no caching, else Cache.TRAVELERS_CACHE or Cache.INHABITANTS_CACHE.
     */
    public int cacheType;
    public String cacheKey;

    /**
     * Needs both policy and client set, else it throws NullPointerException. The id comes from the
     * policy's provider, given the client's context.
     */
    public String deviceId() {
        return policy.deviceIdProvider.getDeviceId(client.context);
    }
}
