/*
 * Names the playback modes; STREAM is the only one listed.
 */
package com.rallanor.rachideljay.Sounnah;

/**
 * How tracks are played; STREAM plays them from their source without downloading first.
 */
public enum PlayerType {
    STREAM
}
