/*
 * When track info for an item arrives, sets the activity's title and description from the item and
 * its artist, album and year from the info. It then refreshes the menu and controls and shows
 * dialog 2.
 */
package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_1599964743_a94bfdbd55$InfoLoadCallback implements InfoCallback {

    @Override
    public final void onTrackInfo(TrackInfo info) {
        player.removeDialog(3);
        AudioplayerActivity.hideProgress(player);

        player.trackTitle = item.title;
        // Null info blanks artist, album and year to "", so values of an earlier track are not
        // left behind.
        if (info != null) {
            player.trackArtist = info.artist;
            player.trackAlbum = info.album;
            player.trackYear = info.year;
        } else {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackYear = "";
        }
        player.trackComment = "";
        player.trackDescription = item.description;
        AudioplayerActivity.refreshOptionsMenu(player);
        player.trackInfoLoaded = true;
        AudioplayerActivity.updateControls(player);

        player.showDialog(2);
    }

    Audioplayer_1599964743_a94bfdbd55$InfoLoadCallback(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    final AudioplayerActivity player;
    final AudioItem item;
}
