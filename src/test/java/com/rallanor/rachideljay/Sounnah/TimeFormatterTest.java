package com.rallanor.rachideljay.Sounnah;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TimeFormatterTest {

    /**
     * Whole seconds as m:ss, minutes running past an hour; no position (negative) reads 0:00.
     */
    @Test
    public void formatsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("0:09", TimeFormatter.format(9000));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("62:03", TimeFormatter.format(3723000));
        assertEquals("0:00", TimeFormatter.format(-1));
    }
}
