/*
 * Shows dialog 2 for one item without track info. It removes dialog 3 and hides progress. It keeps
 * the item's title and location and blanks artist, album, genre and comment.
 */
package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_1599125548_a19be5a23f$ShowInfoRunnable
    implements Runnable
{

    Audioplayer_1599125548_a19be5a23f$ShowInfoRunnable(AudioplayerActivity activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        AudioplayerActivity.hideProgress(outer);
        // updateControls runs here before trackInfoLoaded is set to true.
        AudioplayerActivity.updateControls(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackLocation = item.location;
        AudioplayerActivity.refreshOptionsMenu(outer);
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }

    final AudioplayerActivity outer;
    final AudioItem item;
}
