package com.cysalio.saad.lamjarred.arabicsong;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
final class TrackInfoErrorTask implements Runnable {
    final Audio464921 audio;

    TrackInfoErrorTask(Audio464921 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1)
                .show();
    }
}
