package com.briletia.Ipankfullalbumoffline2020;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast; 1 is Toast.LENGTH_LONG.
 */
final class TrackInfoErrorRunnable implements Runnable {


    final AudioplayerActivity this$0;


    TrackInfoErrorRunnable(AudioplayerActivity paramAnonymousAudioplayer) {

        this$0 = paramAnonymousAudioplayer;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
