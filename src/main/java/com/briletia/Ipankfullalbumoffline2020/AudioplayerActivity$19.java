package com.briletia.Ipankfullalbumoffline2020;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a message.
 */
final class AudioplayerActivity$19
  implements Runnable
{
  final AudioplayerActivity activity;

  AudioplayerActivity$19(AudioplayerActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
