package com.briletia.Ipankfullalbumoffline2020;

/**
 * Receives track info for one AudioItem, fills the outer player's info fields and shows dialog 2.
 */
final class Audioplayer_1599125296_d0cdcd3395$InfoLoadCallback implements InfoCallback {
    final AudioplayerActivity outer;

    final AudioItem item;

    Audioplayer_1599125296_d0cdcd3395$InfoLoadCallback(AudioplayerActivity outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Called with the information about the requested track; the information may be null
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, whether or not info arrived.
        outer.removeDialog(3);

        // 1) show audio text view by setting the text fields of the private member
        AudioplayerActivity.hideProgress(this.outer);

        // info to be shown
        this.outer.trackArtist = this.item.artist;
        if (trackInfo != null) {
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackTitle = trackInfo.title;
            this.outer.trackNumber = trackInfo.trackNumber;
        } else {
            // Without track info the fields are cleared, so values from an earlier item are not
            // shown. Artist and location always come from the item.
            this.outer.trackAlbum = "";
            this.outer.trackTitle = "";
            this.outer.trackNumber = "";
        }
        this.outer.trackComment = "";
        this.outer.trackLocation = this.item.location;

        AudioplayerActivity.refreshOptionsMenu(this.outer);

        this.outer.trackInfoLoaded = true;

        AudioplayerActivity.updateControls(this.outer);

        // 2) show audio text view
        this.outer.showDialog(2);
    }
}
