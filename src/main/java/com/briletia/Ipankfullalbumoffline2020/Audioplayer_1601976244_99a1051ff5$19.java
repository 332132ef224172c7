package com.briletia.Ipankfullalbumoffline2020;

import android.widget.Toast;

final class Audioplayer_1601976244_99a1051ff5$19 implements Runnable {
   final Audioplayer_1601976244_99a1051ff5 outer;

   Audioplayer_1601976244_99a1051ff5$19(Audioplayer_1601976244_99a1051ff5 activity) {
      this.outer = activity;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
