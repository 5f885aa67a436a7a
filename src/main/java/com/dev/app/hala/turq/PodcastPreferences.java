package com.dev.app.hala.turq;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Podcast settings kept in shared preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when nothing is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.dev.app.hala.turq.PodcastPreferences", Context.MODE_PRIVATE);
        return (PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name())));
    }
}
