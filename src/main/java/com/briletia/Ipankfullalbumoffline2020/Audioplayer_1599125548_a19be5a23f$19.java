package com.briletia.Ipankfullalbumoffline2020;

import android.widget.Toast;

final class Audioplayer_1599125548_a19be5a23f$19
    implements Runnable
{

    Audioplayer_1599125548_a19be5a23f$19(AudioplayerActivity activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final AudioplayerActivity outer;
}
