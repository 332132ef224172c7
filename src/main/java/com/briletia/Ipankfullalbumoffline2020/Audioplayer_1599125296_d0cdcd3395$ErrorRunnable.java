/*
 * Removes dialog 3 from the activity it was built with, then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.briletia.Ipankfullalbumoffline2020;

import android.widget.Toast;

final class Audioplayer_1599125296_d0cdcd3395$ErrorRunnable implements Runnable {
    final AudioplayerActivity outer;

    Audioplayer_1599125296_d0cdcd3395$ErrorRunnable(AudioplayerActivity outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // we should show a message to the user
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
