/*
 * Checks how ValueParseUtil turns request text, or loose values, into a declared parameter type:
 * numbers, dates, arrays, lists, maps and byte arrays. It also checks the error raised for a type
 * it has no conversion for.
 */
package com.cyrenex.android.net.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ValueParseUtilTest {

    @Test
    public void textIsParsedIntoTheAskedType() throws Exception {
        assertEquals(12L, ValueParseUtil.parseStringValue("12", Long.class));
        // The expected date is parsed with yyyy-MM-dd in the default time zone and compared as a
        // Date.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2020-01-02"),
                ValueParseUtil.parseStringValue("2020-01-02", Date.class));
        // JSON first, into the array type asked for
        assertArrayEquals(new int[] {1, 2},
                (int[]) ValueParseUtil.parseStringValue("[1,2]", int[].class));
        assertArrayEquals(new String[] {"a", "b"},
                (String[]) ValueParseUtil.parseStringValue("[\"a\",\"b\"]", String[].class));
        // Text that is not JSON is split on commas, and the empty item between the two commas is
        // dropped.
        assertArrayEquals(new String[] {"a", "b"},
                (String[]) ValueParseUtil.parseStringValue("a,,b", String[].class));
        assertArrayEquals(new byte[] {1, 2, 3},
                (byte[]) ValueParseUtil.parseStringValue("AQID", byte[].class));
        assertEquals(Collections.singletonMap("k", 1),
                ValueParseUtil.parseStringValue("{\"k\":1}", Map.class));
        // A map comes only from a JSON object; key=value text gives null.
        assertNull(ValueParseUtil.parseStringValue("k=1", Map.class));
    }

    @Test
    public void valuesAreConvertedElementByElementOrWrapped() {
        // Each element is converted on its own, so both the Integer and the String end up as ints.
        assertArrayEquals(new int[] {1, 2},
                (int[]) ValueParseUtil.parseValue(new Object[] {1, "2"}, int[].class));
        // true becomes 1.
        assertEquals(1, ValueParseUtil.parseValue(Boolean.TRUE, int.class));
        // Narrowing to byte keeps the low eight bits: 300 − 256 = 44.
        assertEquals((byte) 44, ValueParseUtil.parseValue(300, byte.class));
        // A single value asked for as a List is wrapped in a one-element list.
        assertEquals(Arrays.asList("x"), ValueParseUtil.parseValue("x", List.class));
        // A stream is read through to its end into a byte array.
        assertArrayEquals(new byte[] {7, 8}, (byte[]) ValueParseUtil.parseValue(
                new ByteArrayInputStream(new byte[] {7, 8}), byte[].class));
        try {
            ValueParseUtil.parseValue(5, ValueParseUtilTest.class);
            fail();
        } catch (RuntimeException expected) {
            // A target type with no conversion fails with the message Unimplemented.
            assertEquals("Unimplemented", expected.getMessage());
        }
    }
}
