/*
 * Builds the request signature in three steps: join the key, path and sorted parameters into one
 * string, take its HmacSHA1 with the secret, then hex-encode the digest.
 */
package com.cyrenex.android.net.security;

import com.alibaba.fastjson.JSON;

import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signature: lower-case hex HmacSHA1, keyed by the app secret, over
 * {@code appKey + "\n" + path + "\n" + k1=v1&k2=v2...} with the parameters sorted by name and each
 * value as the request body carries it (a String as it is, anything else as fastjson JSON),
 * before URL encoding. The service computes the same over what it received.
 */
public final class SecurityUtil {

    private SecurityUtil() {
    }

    public static String buildSignature(String path, Map<String, Object> params,
            String appKey, String appSecret) throws Exception {
        // A null secret fails here with a clear message instead of as a NullPointerException at
        // getBytes below.
        if (appSecret == null) {
            throw new IllegalArgumentException("appSecret is null");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(appKey).append('\n').append(path).append('\n');
        boolean begin = true;
        // The TreeMap copy sorts keys in case-sensitive String order and leaves the caller's map
        // untouched; for example, {b=2, a="x"} gives "a=x&b=2".
        for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(params).entrySet()) {
            if (!begin) {
                sb.append('&');
            }
            begin = false;
            Object value = entry.getValue();
            // Strings go in without quotes, so an Integer 2 adds "2" and a list [1,2] adds
            // "[1,2]".
            sb.append(entry.getKey()).append('=')
                    .append(value instanceof String ? (String) value : JSON.toJSONString(value));
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        // Key and message are both taken as UTF-8 bytes.
        mac.init(new SecretKeySpec(appSecret.getBytes("UTF-8"), "HmacSHA1"));
        byte[] digest = mac.doFinal(sb.toString().getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Each byte gives two hex digits, high nibble first. Masking with 0xf drops sign
            // extension, so byte -1 gives "ff". The 20-byte digest yields 40 characters.
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
