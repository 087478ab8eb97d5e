package com.cysalio.saad.lamjarred.arabicsong;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a toast saying track info could not be fetched.
 */
final class TrackInfoErrorTask implements Runnable {
    final Audio464921 audio;

    TrackInfoErrorTask(Audio464921 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio464921.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
