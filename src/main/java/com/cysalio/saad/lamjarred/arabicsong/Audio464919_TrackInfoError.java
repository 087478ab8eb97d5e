package com.cysalio.saad.lamjarred.arabicsong;

import android.widget.Toast;

/**
 * Failure path: closes the progress dialog and tells the user track info could not be fetched.
 */
final class Audio464919_TrackInfoError implements Runnable {
	Audio464919_TrackInfoError(final Audio464919 activity) {
		this.activity = activity;
	}

	final Audio464919 activity;
	
	@Override
	public final void run() {
		// removeDialog drops the instance, so the next showing builds the progress dialog anew.
		activity.removeDialog(Audio464919.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
