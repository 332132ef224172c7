package com.briletia.Ipankfullalbumoffline2020;

import android.widget.Toast;

final class Audioplayer_1602270120_f72acf3ae7$ErrorRunnable implements Runnable {
    final AudioplayerActivity outer;

    Audioplayer_1602270120_f72acf3ae7$ErrorRunnable(AudioplayerActivity outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed before the message so it does not stay open.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
