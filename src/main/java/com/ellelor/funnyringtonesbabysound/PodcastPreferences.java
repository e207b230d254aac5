package com.ellelor.funnyringtonesbabysound;

import android.content.Context;

/**
 * Static access to the player preferences.
 */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /**
     * Returns the saved player mode. The app saves none and knows one mode, so this is always STREAM.
     */
    public static PlaybackMode getPlayerType(Context context)
    {
        return PlaybackMode.STREAM;
    }
}
