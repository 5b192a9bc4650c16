/*
 * Plain holder for one track's artist, album and year; a field never assigned stays null.
 */
package com.mivorio.dev893587.app1028214;

/** A track's tags. */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
