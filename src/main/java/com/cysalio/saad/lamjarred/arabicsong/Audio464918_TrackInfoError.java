/*
 * Runnable that removes the activity's dialog with id 3 and shows a long toast saying the track
 * info could not be obtained.
 */
package com.cysalio.saad.lamjarred.arabicsong;

import android.widget.Toast;

final class Audio464918_TrackInfoError implements Runnable {
   @Override
   public final void run() {
      activity.removeDialog(3);
      Toast.makeText(activity,
                     R.string.unable_to_get_track_info,
                     Toast.LENGTH_LONG).show();
   }

   final Audio464918 activity;
   Audio464918_TrackInfoError(Audio464918 activity) {
      this.activity = activity;
   }
}
