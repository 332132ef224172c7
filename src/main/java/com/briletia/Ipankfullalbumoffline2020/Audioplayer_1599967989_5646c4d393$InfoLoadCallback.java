/*
 * When track info for an item arrives, copies the item's title and location and the info's title,
 * artist and album into the activity. It then refreshes the menu and controls and shows dialog 2.
 */
package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_1599967989_5646c4d393$InfoLoadCallback implements InfoCallback {
    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1599967989_5646c4d393$InfoLoadCallback(AudioplayerActivity audioPlayer, AudioItem item) {
        this.outer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        AudioplayerActivity.hideProgress(this.outer);
        this.outer.trackTitle = this.item.title;
        if (trackInfo != null) {
            // The info's title goes to trackInfoTitle, so trackTitle keeps the item's title.
            this.outer.trackInfoTitle = trackInfo.title;
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
        } else {
            this.outer.trackInfoTitle = "";
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
        }
        this.outer.trackComment = "";
        this.outer.trackLocation = this.item.location;
        AudioplayerActivity.refreshOptionsMenu(this.outer);
        this.outer.trackInfoLoaded = true;
        AudioplayerActivity.updateControls(this.outer);
        this.outer.showDialog(2);
    }
}
