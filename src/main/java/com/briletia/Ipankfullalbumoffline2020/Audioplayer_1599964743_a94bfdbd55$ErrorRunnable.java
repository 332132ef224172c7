/*
 * Removes dialog 3 from the given activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.briletia.Ipankfullalbumoffline2020;

import android.widget.Toast;

final class Audioplayer_1599964743_a94bfdbd55$ErrorRunnable implements Runnable {

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }

    Audioplayer_1599964743_a94bfdbd55$ErrorRunnable(AudioplayerActivity player) {
        this.player = player;
    }

    final AudioplayerActivity player;
}
