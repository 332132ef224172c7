/*
 * Reports a failed track-info lookup on the given activity using the unable_to_get_track_info
 * string; its Toast and dialog calls need the activity's main thread.
 */
package com.briletia.Ipankfullalbumoffline2020;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {


    final AudioplayerActivity outer;


    TrackInfoErrorRunnable(AudioplayerActivity outer) {

        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
