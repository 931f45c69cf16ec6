package com.solneVex;

import java.util.Locale;

/**
 * The kind of a track, as written in the pages' track-types arrays.
 */
public enum TrackType {
    /** A file in assets/&lt;playlist folder&gt;/&lt;uri&gt;. */
    ASSET,
    /** An audio file over http. */
    FILE,
    /** A live stream. */
    LIVE,
    /** An RSS podcast feed, expanded into FILE items by PlaylistBuilder.addTracks. */
    FEED;

    /** Parses "asset", "file", "live" or "feed". */
    public static TrackType parse(String name) {
        // Case and surrounding spaces are ignored. Locale.US keeps locale-specific case rules from
        // changing the letters. An unknown name makes valueOf throw IllegalArgumentException, and
        // null throws a NullPointerException.
        return valueOf(name.trim().toUpperCase(Locale.US));
    }

    public boolean isLive() {
        return this == LIVE;
    }

    /** True when the entry must be fetched over the network to give its items. */
    public boolean needsExpansion() {
        // Only FEED entries are fetched; the other types are used as they are.
        return this == FEED;
    }
}
