/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * leaving every track field untouched.
 */
package com.briletia.Ipankfullalbumoffline2020;

import android.widget.Toast;

final class Audioplayer_Activity$ToastRunnable implements Runnable {
    final AudioplayerActivity outer;

    Audioplayer_Activity$ToastRunnable(AudioplayerActivity outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
