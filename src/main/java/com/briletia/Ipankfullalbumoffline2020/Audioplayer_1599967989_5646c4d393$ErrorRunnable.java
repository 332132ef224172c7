/*
 * Removes dialog 3 on the activity and shows unable_to_get_track_info as a long toast; it must run
 * on a thread with a Looper.
 */
package com.briletia.Ipankfullalbumoffline2020;

import android.widget.Toast;

final class Audioplayer_1599967989_5646c4d393$ErrorRunnable implements Runnable {
    final AudioplayerActivity outer;

    Audioplayer_1599967989_5646c4d393$ErrorRunnable(AudioplayerActivity audioPlayer) {
        this.outer = audioPlayer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
