/*
 * Generic holder filled through its setters. Nothing ties data to code, so readers check getCode
 * before using getData.
 */
package com.cyrenex.android.location;

/**
 * The result handed to the app: code 0 is success, 1 failure; data holds the value on success.
 */
public class WzSDKResult<T> {

    private int code;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
