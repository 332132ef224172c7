package com.briletia.Ipankfullalbumoffline2020;

/**
 * Download callback for one item. Results are passed back to the activity.
 */
final class AudioplayerActivity$16
  implements Downloader.ResultCallback
{
  final AudioplayerActivity activity;
  final AudioItem item;

  AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(AudioInfo info)
  {
    AudioplayerActivity.handleAudioInfo(this.activity, this.item, info);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 record the message. All other codes are ignored.
    if ((code == Downloader.ERROR_UNACCEPTABLE_TYPE) || (code == Downloader.ERROR_IO))
      this.activity.errorMessage = message;
  }
}
