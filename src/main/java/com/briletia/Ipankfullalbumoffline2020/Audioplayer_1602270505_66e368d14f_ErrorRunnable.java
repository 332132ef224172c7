/*
 * Runnable that closes dialog 3 on the given activity and shows a long toast saying the track info
 * could not be obtained.
 */
package com.briletia.Ipankfullalbumoffline2020;

import android.widget.Toast;

final class Audioplayer_1602270505_66e368d14f_ErrorRunnable implements Runnable
{
    final AudioplayerActivity outer;

    Audioplayer_1602270505_66e368d14f_ErrorRunnable(AudioplayerActivity audioplayer)
    {
        outer = audioplayer;
    }

    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
