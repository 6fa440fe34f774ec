/*
 * Every event carries the enum's numeric code as its type and the enum itself as extra, so a
 * subscriber can switch on getType or read getExtra. The Throwable overload keeps only the message
 * text, which is null when there is no throwable.
 */
package com.cyrenex.android.common.eventbus;

import com.qx.wz.sdk.rtcm.RtcmCodeEnum;

/**
 * Builds the events of the RTCM log codes: the type is the code, the extra is the code's enum.
 */
public class MessageEventFactory {

    public static MessageEvent obtain(RtcmCodeEnum code) {
        // The cast selects the String overload; a bare null would be ambiguous between String and
        // Throwable.
        return obtain(code, (String) null);
    }

    public static MessageEvent obtain(RtcmCodeEnum code, String message) {
        return new MessageEvent(code.getCode(), message, code);
    }

    public static MessageEvent obtain(RtcmCodeEnum code, Throwable t) {
        return obtain(code, t == null ? null : t.getMessage());
    }

    /**
     * Called when a subscriber is done with an event. Other subscribers of the same post may still
     * read it, so the event is left as it is and nothing is recycled.
     */
    public static void release(MessageEvent event) {
    }
}
