/*
 * Track-info callback for one AudioItem. onTrackInfo copies the item's title and location and,
 * when present, the info's artist, album and genre into the activity. It then refreshes the
 * options menu, sets trackInfoLoaded, updates controls and shows dialog 2.
 */
package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_Activity$InfoLoadCallback implements InfoCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_Activity$InfoLoadCallback(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
        this.activity = audioplayerActivity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dismisses dialog 3 before filling the track fields and showing dialog 2.
        this.activity.removeDialog(3);
        AudioplayerActivity.hideProgress(this.activity);
        this.activity.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        } else {
            // A null trackInfo blanks artist, album and genre so values from an earlier track are
            // not shown.
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        // The comment is cleared on every call, whatever trackInfo holds.
        this.activity.trackComment = "";
        this.activity.trackLocation = this.item.location;
        AudioplayerActivity.refreshOptionsMenu(this.activity);
        this.activity.trackInfoLoaded = true;
        AudioplayerActivity.updateControls(this.activity);
        this.activity.showDialog(2);
    }
}
