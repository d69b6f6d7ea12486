/*
 * Reads the player type setting by its string key, which the preference screen must also use.
 */
package com.ixlerel.dev14664.app746455;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's audio settings, kept in the app's default shared preferences. */
public final class PodcastPreferences {

    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The stored player type; STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        // A stored string that names no PlayerType constant makes valueOf throw
        // IllegalArgumentException instead of falling back to STREAM.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
