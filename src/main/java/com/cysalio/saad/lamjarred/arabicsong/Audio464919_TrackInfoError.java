package com.cysalio.saad.lamjarred.arabicsong;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and tells the user track info could not be fetched.
 */
final class Audio464919$19 implements Runnable {
	Audio464919$19(final Audio464919 audio464919) {
		this.audio464919 = audio464919;
	}

	final Audio464919 audio464919;
	
	@Override
	public final void run() {
		audio464919.removeDialog(3);
		Toast.makeText(audio464919, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
