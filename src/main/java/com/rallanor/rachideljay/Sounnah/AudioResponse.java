/*
 * Turns two kinds of input into the one name line and counters the track-info dialog shows. One
 * input is a live server's statistics JSON, which goes through parse. The other is a file's tags,
 * which go through fromID3. Both return null when the input holds nothing usable. The callers then
 * fall back to the shared EMPTY response, which they recognise by identity. The helpers text, join
 * and trim turn missing or null strings into "", so the name is never null.
 */
package com.rallanor.rachideljay.Sounnah;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * What the track-info dialog shows about a track beyond its own title: a name line and, for a live
 * stream, the statistics of its server. The fields are those of a SHOUTcast v2 server's
 * /stats?json=1 reply: streamstatus (non-zero while a source feeds the stream), currentlisteners,
 * uniquelisteners (distinct addresses among them), peaklisteners, maxlisteners (the server's
 * limit) and bitrate in kbit/s; the name is the song now playing, or else the server's title.
 *
 * A file's tags come in as a response of their own (fromID3): the screens show only the name
 * after the track's title, so title, artist, album and year are written into the name.
 */
public class AudioResponse {

    /**
     * parse only uses these names to decide whether the object is a statistics reply. The numeric
     * fields themselves are read individually.
     */
    private static final String[] STATS_FIELDS = {
            "streamstatus", "currentlisteners", "uniquelisteners", "peaklisteners", "maxlisteners",
            "bitrate", "songtitle", "servertitle"};

    /**
     * All counters are 0 and the name is empty. fromID3 never returns an equivalent object; it
     * returns null instead, so identity with EMPTY stays meaningful.
     */
    private static final AudioResponse EMPTY = new AudioResponse("", 0, 0, 0, 0, 0, 0);

    public final int onlineStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String name;

    private AudioResponse(String name, int onlineStatus, int currentListeners, int uniqueListeners,
                          int peakListeners, int maxListeners, int bitrate) {
        this.name = name;
        this.onlineStatus = onlineStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /**
     * The one "nothing found" response. The screens tell it apart by identity and then show the
     * track's own title only.
     */
    public static AudioResponse empty() {
        return EMPTY;
    }

    /**
     * Never null.
     */
    public String getName() {
        return name;
    }

    /**
     * Reads a server's statistics. An object holding none of the statistics fields is not a
     * statistics reply (a server's error object, say) and gives null; a missing or unreadable
     * field reads as 0, or as "" for the titles.
     */
    public static AudioResponse parse(JSONObject stats) {
        // The loop uses |= and checks every field. A single match is enough, so {"bitrate":128}
        // counts as a reply, while {"error":"..."} does not.
        boolean isStats = false;
        for (String field : STATS_FIELDS) {
            isStats |= stats.has(field);
        }
        if (!isStats) {
            return null;
        }
        // A blank song title falls back to the server title. For example, songtitle "" and
        // servertitle "Radio" give the name "Radio".
        String name = text(stats, "songtitle");
        return new AudioResponse(name.length() > 0 ? name : text(stats, "servertitle"),
                stats.optInt("streamstatus"), stats.optInt("currentlisteners"),
                stats.optInt("uniquelisteners"), stats.optInt("peaklisteners"),
                stats.optInt("maxlisteners"), stats.optInt("bitrate"));
    }

    /**
     * Writes a file's tags into one name: the title, then artist and album with the year, as in
     * "Title", new line, "Artist \u2014 Album (2004)". Missing tags are left out; a tag with none
     * of the four gives null.
     */
    public static AudioResponse fromID3(ID3Tag tag) {
        // With artist "A", album "" and year "2004", details becomes "A (2004)". With an empty
        // title, the name is then just "A (2004)". With no artist or album, the year stands alone.
        String details = join(" \u2014 ", tag.artist, tag.album);
        String year = trim(tag.year);
        if (year.length() > 0) {
            details = details.length() > 0 ? details + " (" + year + ")" : year;
        }
        String name = join("\n", tag.title, details);
        // The counters stay 0 because tags carry no server statistics.
        return name.length() > 0 ? new AudioResponse(name, 0, 0, 0, 0, 0, 0) : null;
    }

    /**
     * A JSON null reads as "", not as the word "null" that optString would give.
     */
    private static String text(JSONObject object, String field) {
        // JSONObject.isNull is also true when the field is missing, so an absent field reads as
        // "".
        return object.isNull(field) ? "" : object.optString(field).trim();
    }

    private static String join(String separator, String first, String second) {
        String a = trim(first);
        String b = trim(second);
        // When either part is empty, the other one is returned alone and no separator is added.
        // For example, ("", "B") gives "B".
        return a.length() > 0 && b.length() > 0 ? a + separator + b : a + b;
    }

    private static String trim(String value) {
        return TextUtils.isEmpty(value) ? "" : value.trim();
    }
}
