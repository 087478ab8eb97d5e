package com.cysalio.saad.lamjarred.arabicsong;

import java.util.Locale;

/** Formats a playback position or duration for the time labels. */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /** Milliseconds as "m:ss". */
    public static String format(int millis)
    {
        int seconds = millis / 1000;
        // Locale.US keeps ASCII digits. Minutes are not capped: 3,600,000 ms gives "60:00".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
