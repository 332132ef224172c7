package com.briletia.Ipankfullalbumoffline2020;

/**
 * Download callback for one item. Results are passed back to the activity.
 */
final class AudioplayerActivity$16
  implements Downloader.ResultCallback
{
  final AudioplayerActivity activity;
  final AudioItem item;

  AudioplayerActivity$16(AudioplayerActivity paramActivity, AudioItem paramAudioItem)
  {
    this.activity = paramActivity;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(AudioInfo paramAudioInfo)
  {
    AudioplayerActivity.handleAudioInfo(this.activity, this.item, paramAudioInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record the message. All other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.errorMessage = paramString;
  }
}
