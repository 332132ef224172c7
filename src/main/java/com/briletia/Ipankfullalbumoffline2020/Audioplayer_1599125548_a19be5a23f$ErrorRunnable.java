/*
 * Error-path runnable: removes dialog 3 from the outer activity, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.briletia.Ipankfullalbumoffline2020;

import android.widget.Toast;

final class Audioplayer_1599125548_a19be5a23f$ErrorRunnable
    implements Runnable
{

    Audioplayer_1599125548_a19be5a23f$ErrorRunnable(AudioplayerActivity activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Track fields and trackInfoLoaded stay unchanged on this path.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final AudioplayerActivity outer;
}
