package com.cysalio.saad.lamjarred.arabicsong;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which cannot be had here: it shows no banner and leaves the ad
 * container empty, so that the screens run as they would with no ad to show.
 */
public final class AdController
{
    private AdController()
    {
    }

    public static void loadBanner(Activity activity, LinearLayout container)
    {
    }

    public static void refresh()
    {
    }
}
