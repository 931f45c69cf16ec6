package com.solneVex;

import android.content.Context;

/**
 * Player settings read by the pages.
 */
public class PodcastPreferences {
    /** The app has one player: AudioService streams every track. */
    public static PlayerType getPlayerType(Context context) {
        // Constant: the context is not read and no setting is stored.
        return PlayerType.STREAM;
    }
}
