/*
 * Track kinds are parsed leniently from the string resources, so a bad entry still yields a usable
 * kind.
 */
package com.ixlerel.dev14664.app746455;

/**
 * The kind of a playlist entry. The screens' track-type string arrays hold these constants' names.
 */
public enum TrackType {
    /** A single audio file: an asset of the screen's folder, or a file at a URI. */
    FILE,
    /** A live stream at a URI. */
    LIVE_STREAM,
    /** A remote playlist (m3u or pls) whose entries become tracks when the playlist is expanded. */
    PLAYLIST;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    /** The constant of the given name; a missing or unknown name is a FILE. */
    public static TrackType parse(String name) {
        try {
            // Surrounding whitespace is trimmed, so " LIVE_STREAM " parses; matching is
            // case-sensitive, so "live_stream" falls back to FILE.
            return name == null ? FILE : valueOf(name.trim());
        } catch (IllegalArgumentException e) {
            return FILE;
        }
    }
}
