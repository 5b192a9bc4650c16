/*
 * Names the two playback modes; the preferences store them by name.
 */
package com.mivorio.dev893587.app1028214;

/**
 * How tracks are played: streamed, or downloaded first.
 */
enum PlayerType {
    STREAM,
    DOWNLOAD
}
