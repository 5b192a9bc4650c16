/*
 * Parses the one-line SHOUTcast status into listener counts, an online flag, the bitrate and the
 * song title. parse strips an enclosing body element, splits the line into exactly seven fields
 * and converts the first six to ints. The title is final, while the counts are plain fields that
 * code in the package can change. empty() returns one shared instance whose counts are all zero.
 */
package com.mivorio.dev893587.app1028214;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SHOUTcast server's status: the figures of its /7.html page and the song it is playing. The
 * instance from empty() stands for "no stream data" and is compared by identity.
 */
final class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata("");
    /**
     * Case-insensitive and dot-all, so <BODY> and a body spread over several lines both match; the
     * reluctant group stops at the first </body>.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    int currentListeners;
    /** 1 while the stream has a source, 0 when it is down. */
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private final String songTitle;

    private TrackMetadata(String songTitle) {
        this.songTitle = songTitle;
    }

    static TrackMetadata empty() {
        return EMPTY;
    }

    /** Never null. */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a /7.html page. Its line, alone or inside body tags, is "current listeners, status,
     * peak, max, unique, bitrate, song title"; the title may hold commas itself.
     *
     * @throws IllegalArgumentException for any other text
     */
    static TrackMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        // Text without a body element is taken whole, for example a bare 12,1,40,100,9,128,Some
        // Song.
        String line = (body.find() ? body.group(1) : page).trim();
        // The limit of 7 keeps commas inside the title: 1,1,2,3,4,5,A, B gives the title A, B.
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a SHOUTcast status line: " + line);
        }
        TrackMetadata metadata = new TrackMetadata(fields[6].trim());
        // A non-numeric count throws NumberFormatException, which is itself an
        // IllegalArgumentException.
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.online = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        return metadata;
    }
}
