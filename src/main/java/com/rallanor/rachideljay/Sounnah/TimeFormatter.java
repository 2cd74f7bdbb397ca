/*
 * Turns a millisecond count into the "m:ss" label used for playback positions and lengths.
 */
package com.rallanor.rachideljay.Sounnah;

/**
 * Formats playback times as minutes and seconds.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss", minutes not wrapped into hours: 61000 gives "1:01", 3723000 gives "62:03". Negative
     * times, which stand for "no position", give "0:00".
     */
    public static String format(int millis) {
        // Integer division drops the remainder, so 1999 ms shows as "0:01".
        int seconds = Math.max(millis, 0) / 1000;
        int secondsOfMinute = seconds % 60;
        return (seconds / 60) + (secondsOfMinute < 10 ? ":0" : ":") + secondsOfMinute;
    }
}
