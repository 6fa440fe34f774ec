/*
 * Measures how many bytes Java serialization produces for an object by writing it through an
 * ObjectOutputStream into a stream that counts bytes and throws them away, returning -1 when
 * serialization throws an IOException.
 */
package com.cyrenex.android.location.impl.outloc;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class SizeCalculator {

    public static int calSize(Serializable object) {
        // Counting in write(int) alone is enough because OutputStream's default array writes call
        // it once per byte.
        class DumbOutputStream extends OutputStream {
            int byteCount = 0;

            @Override
            public void write(int i) {
                byteCount++;
            }
        }
        DumbOutputStream outputStream = new DumbOutputStream();
        int result = -1;

        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(outputStream);
            out.writeObject(object);
            // The count includes the stream header that the ObjectOutputStream constructor writes.
            result = outputStream.byteCount;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
            } catch (Exception e) {
                // Do nothing
            }
        }
        return result;
    }

}
