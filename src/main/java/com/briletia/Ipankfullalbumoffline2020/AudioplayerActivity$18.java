package com.briletia.Ipankfullalbumoffline2020;

/**
 * Fallback that shows the item's title and description with empty tag fields.
 */
final class AudioplayerActivity$18
  implements Runnable
{
  final AudioplayerActivity activity;
  final AudioItem item;

  AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    AudioplayerActivity.hideProgress(this.activity);
    // Here updateControls runs before the fields are filled and before trackInfoLoaded is set.
    AudioplayerActivity.updateControls(this.activity);
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackGenre = "";
    this.activity.trackComment = "";
    this.activity.trackDescription = this.item.description;
    AudioplayerActivity.refreshOptionsMenu(this.activity);
    this.activity.trackInfoLoaded = true;
    this.activity.showDialog(2);
  }
}
