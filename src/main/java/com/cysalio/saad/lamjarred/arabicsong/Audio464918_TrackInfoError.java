package com.cysalio.saad.lamjarred.arabicsong;

import android.widget.Toast;

/**
 * Failure path: it closes the progress dialog and shows a long toast instead of the info dialog.
 */
final class Audio464918$19 implements Runnable {
   @Override
   public final void run() {
      this$0.removeDialog(3);
      Toast.makeText(this$0,
                     R.string.unable_to_get_track_info,
                     Toast.LENGTH_LONG).show();
   }

   final Audio464918 this$0;
   Audio464918$19(Audio464918 activity) {
      this.this$0 = activity;
   }
}
