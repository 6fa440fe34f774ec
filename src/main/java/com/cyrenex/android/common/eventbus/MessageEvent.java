/*
 * Values are fixed at construction and only read afterwards. The shorter constructors pass null
 * for message and extra, so subscribers must allow both to be null.
 */
package com.cyrenex.android.common.eventbus;

/**
 * An event on the PopEventBus: a type code, an optional message and an optional extra object.
 */
public class MessageEvent {

    private int type;
    private String message;
    private Object extra;

    public MessageEvent(int type) {
        this(type, null, null);
    }

    public MessageEvent(int type, String message) {
        this(type, message, null);
    }

    public MessageEvent(int type, String message, Object extra) {
        this.type = type;
        this.message = message;
        this.extra = extra;
    }

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public Object getExtra() {
        return extra;
    }
}
