/*
 * Runnable that removes dialog 3 on the activity and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.cysalio.saad.lamjarred.arabicsong;

import android.widget.Toast;

final class Audio464922_TrackInfoError implements Runnable {
    final Audio464922 activity;

    Audio464922_TrackInfoError(Audio464922 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
