/*
 * Runnable that removes dialog 3 from the activity, then shows the unable_to_get_track_info string
 * as a long toast, leaving every track field unchanged.
 */
package com.briletia.Ipankfullalbumoffline2020;

import android.widget.Toast;

final class Audioplayer_1601976244_99a1051ff5$ErrorRunnable implements Runnable {
   final AudioplayerActivity outer;

   Audioplayer_1601976244_99a1051ff5$ErrorRunnable(AudioplayerActivity activity) {
      this.outer = activity;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
