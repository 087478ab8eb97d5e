package com.cysalio.saad.lamjarred.arabicsong;

import android.content.Context;

/** The user's player settings; the app streams its audio. */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    public static PlayerType getPlayerType(Context context)
    {
        // Always STREAM, whatever the context holds.
        return PlayerType.STREAM;
    }
}
