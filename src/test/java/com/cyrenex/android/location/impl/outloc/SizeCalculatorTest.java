/*
 * Checks that SizeCalculator.calSize returns the Java-serialised byte length of a value, found
 * here by writing the same list through an ObjectOutputStream, and returns -1 once the list holds
 * an element that serialisation rejects.
 */
package com.cyrenex.android.location.impl.outloc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SizeCalculatorTest {

    @Test
    public void sizeIsTheSerialisedLengthOrMinusOne() throws Exception {
        // String, Integer and double[] all serialise, so the list has a definite byte length.
        ArrayList<Object> value = new ArrayList<Object>(Arrays.asList("abc", 42, new double[] {1, 2}));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        assertEquals(bytes.size(), SizeCalculator.calSize(value));

        // an element that cannot be serialised
        value.add(new Object());
        assertEquals(-1, SizeCalculator.calSize(value));
    }
}
