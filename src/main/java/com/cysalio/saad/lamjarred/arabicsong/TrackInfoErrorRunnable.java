package com.cysalio.saad.lamjarred.arabicsong;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast saying the track info could not be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio464920 activity;
    TrackInfoErrorRunnable(Audio464920 activity) {
	this.activity = activity;
    }
    @Override
    public final void run() {
	activity.removeDialog(Audio464920.PROGRESS_DIALOG);
	Toast.makeText(activity,
		       R.string.unable_to_get_track_info,
		       Toast.LENGTH_LONG).show();
    }
}
