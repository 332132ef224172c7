package com.briletia.Ipankfullalbumoffline2020;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast; 1 is Toast.LENGTH_LONG.
 */
final class TrackInfoErrorRunnable implements Runnable {


    final Audioplayer_1602101724_f422154b6e this$0;


    TrackInfoErrorRunnable(Audioplayer_1602101724_f422154b6e paramAnonymousAudioplayer) {

        this$0 = paramAnonymousAudioplayer;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
