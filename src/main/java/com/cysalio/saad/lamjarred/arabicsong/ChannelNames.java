package com.cysalio.saad.lamjarred.arabicsong;

import android.content.Context;

/** The name the "listening to" text gives the channel: the app has one, under its own label. */
public final class ChannelNames
{
    private ChannelNames()
    {
    }

    public static int getDefaultIndex(Context context)
    {
        // Always 0, the app's only channel.
        return 0;
    }

    public static String getName(Context context, int index)
    {
        // The index is ignored; every index gives the app's label.
        return context.getString(context.getApplicationInfo().labelRes);
    }
}
