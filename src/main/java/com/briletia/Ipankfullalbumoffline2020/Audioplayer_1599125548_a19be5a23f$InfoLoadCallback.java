/*
 * Fills the activity's track fields for one item when track info arrives, then refreshes the
 * options menu and controls and shows dialog 2. Artist, album and genre come from the info, and
 * the comment is always cleared.
 */
package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_1599125548_a19be5a23f$InfoLoadCallback
    implements InfoCallback
{

    Audioplayer_1599125548_a19be5a23f$InfoLoadCallback(AudioplayerActivity activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        AudioplayerActivity.hideProgress(outer);
        outer.trackTitle = item.title;
        // When info is null, artist, album and genre become "" rather than keeping an earlier
        // track's values.
        if (trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackGenre = trackinfo.genre;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        // The title and location always come from the item, whether or not trackinfo is null.
        outer.trackLocation = item.location;
        AudioplayerActivity.refreshOptionsMenu(outer);
        // This is set before updateControls and showDialog(2), which run last.
        outer.trackInfoLoaded = true;
        AudioplayerActivity.updateControls(outer);
        outer.showDialog(2);
    }

    final AudioplayerActivity outer;
    final AudioItem item;
}
