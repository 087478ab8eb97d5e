package com.cysalio.saad.lamjarred.arabicsong;

import android.widget.Toast;

/**
 * Runs when track info cannot be fetched: it closes dialog 3 and shows a long toast.
 */
final class Audio464922$19 implements Runnable {
    final /* synthetic */ Audio464922 activity;

    Audio464922$19(Audio464922 activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
