/*
 * Reads the playback mode setting from the app's default shared preferences, where it is stored as
 * an enum constant name.
 */
package com.quavefen.rnaitdefaulter;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences
{
    private static final String KEY_PLAYBACK_MODE = "playback_mode";

    /** The stored playback mode, STREAM when none is stored. */
    public static PlaybackMode getPlaybackMode(Context context)
    {
        // A stored text that names no PlaybackMode constant makes valueOf throw.
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name()));
    }
}
