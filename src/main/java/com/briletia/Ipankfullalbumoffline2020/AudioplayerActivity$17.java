package com.briletia.Ipankfullalbumoffline2020;

/**
 * Fills the activity's track fields from the loaded info, then shows dialog 2.
 */
final class AudioplayerActivity$17
  implements InfoCallback
{
  final AudioplayerActivity activity;
  final AudioItem item;

  AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    AudioplayerActivity.hideProgress(this.activity);
    this.activity.trackTitle = this.item.title;
    // When no track info is returned, artist, album and genre are set to empty strings.
    if (info != null)
    {
      this.activity.trackArtist = info.artist;
      this.activity.trackAlbum = info.album;
      this.activity.trackGenre = info.genre;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
    }
    // The comment is always cleared, and the description always comes from the item.
    this.activity.trackComment = "";
    this.activity.trackDescription = this.item.description;
    AudioplayerActivity.refreshOptionsMenu(this.activity);
    // Set before updateControls and showDialog(2) run.
    this.activity.trackInfoLoaded = true;
    AudioplayerActivity.updateControls(this.activity);
    this.activity.showDialog(2);
  }
}
