/*
 * Removes dialog 3 from the activity, then shows the unable_to_get_track_info string in a long
 * toast.
 */
package com.briletia.Ipankfullalbumoffline2020;

import android.widget.Toast;

final class Audioplayer_1599968571_34aa875708$ErrorRunnable implements Runnable {
    final AudioplayerActivity outer;

    Audioplayer_1599968571_34aa875708$ErrorRunnable(AudioplayerActivity activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
