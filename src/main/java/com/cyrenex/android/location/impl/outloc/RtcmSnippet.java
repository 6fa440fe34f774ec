/*
 * The copy starts at index 0, so getOffset is always 0 and getCount is the copy's length.
 * createTime is the wall-clock millisecond of construction.
 */
package com.cyrenex.android.location.impl.outloc;

/**
 * A piece of RTCM data. The bytes are copied, since the reader reuses its buffer.
 */
public class RtcmSnippet {

    private final byte[] buffer;
    private final long createTime;

    public RtcmSnippet(byte[] buf, int off, int count) {
        this.buffer = new byte[count];
        System.arraycopy(buf, off, this.buffer, 0, count);
        this.createTime = System.currentTimeMillis();
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getOffset() {
        return 0;
    }

    public int getCount() {
        return buffer.length;
    }

    public long getCreateTime() {
        return createTime;
    }
}
