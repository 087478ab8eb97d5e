/*
 * Runnable that closes the activity's progress dialog and shows a long toast saying the track info
 * could not be obtained; no track-info field is changed.
 */
package com.cysalio.saad.lamjarred.arabicsong;

import android.widget.Toast;

final class Audio464917_TrackInfoError implements Runnable {
   @Override
   public final void run() {
      activity.removeDialog(Audio464917.PROGRESS_DIALOG);
      Toast.makeText(activity,
                     R.string.unable_to_get_track_info,
                     Toast.LENGTH_LONG).show();
   }

   final Audio464917 activity;
   Audio464917_TrackInfoError(Audio464917 activity) {
      this.activity = activity;
   }
}
