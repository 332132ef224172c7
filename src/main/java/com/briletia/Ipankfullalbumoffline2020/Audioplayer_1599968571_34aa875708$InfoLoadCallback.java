/*
 * Sets the activity's track fields for an item once track info arrives. Title and location come
 * from the item, album, artist and genre come from the info, and the comment is emptied. It then
 * refreshes the menu and controls and shows dialog 2.
 */
package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_1599968571_34aa875708$InfoLoadCallback implements InfoCallback {
    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1599968571_34aa875708$InfoLoadCallback(AudioplayerActivity activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        AudioplayerActivity.hideProgress(outer);
        outer.trackTitle = item.title;
        // With null info, album, artist and genre become "" instead of holding an earlier track's
        // values.
        if (trackinfo != null) {
            outer.trackAlbum = trackinfo.album;
            outer.trackArtist = trackinfo.artist;
            outer.trackGenre = trackinfo.genre;
        } else {
            outer.trackAlbum = "";
            outer.trackArtist = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackLocation = item.location;
        AudioplayerActivity.refreshOptionsMenu(outer);
        outer.trackInfoLoaded = true;
        AudioplayerActivity.updateControls(outer);
        outer.showDialog(2);
    }
}
