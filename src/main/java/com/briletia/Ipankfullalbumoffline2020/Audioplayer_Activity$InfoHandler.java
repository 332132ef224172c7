/*
 * Callback that, once track info arrives for one item, closes dialog 3 and the progress indicator,
 * copies the item's title and location plus the info's artist, album and genre into the activity,
 * then refreshes the menu and controls and shows dialog 2.
 */
package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_Activity$InfoHandler implements InfoCallback {
    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_Activity$InfoHandler(AudioplayerActivity outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        AudioplayerActivity.hideProgress(this.outer);
        this.outer.trackTitle = this.item.title;
        // A null info still marks the track as loaded; only the three fields fall back to empty
        // strings.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackGenre = trackInfo.genre;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }
        this.outer.trackComment = "";
        this.outer.trackLocation = this.item.location;
        AudioplayerActivity.refreshOptionsMenu(this.outer);
        this.outer.trackInfoLoaded = true;
        AudioplayerActivity.updateControls(this.outer);
        this.outer.showDialog(2);
    }
}
