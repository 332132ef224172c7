/*
 * Runnable that shows the unable_to_get_track_info string as a long toast on the activity, without
 * changing any track field or trackInfoLoaded.
 */
package com.briletia.Ipankfullalbumoffline2020;

import android.widget.Toast;

final class Audioplayer_Activity$ErrorRunnable implements Runnable {
    final AudioplayerActivity activity;

    Audioplayer_Activity$ErrorRunnable(AudioplayerActivity audioplayerActivity) {
        this.activity = audioplayerActivity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dismisses dialog 3, then shows a long toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
