package com.briletia.Ipankfullalbumoffline2020;

/**
 * Track-info callback for one item. It fills the player's info fields, then shows dialog 2.
 */
final class Audioplayer_1599967989_5646c4d393$17 implements InfoCallback {
    final Audioplayer_1599967989_5646c4d393 outer;
    final AudioItem item;

    Audioplayer_1599967989_5646c4d393$17(Audioplayer_1599967989_5646c4d393 audioPlayer, AudioItem item) {
        this.outer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        this.outer.removeDialog(3);
        Audioplayer_1599967989_5646c4d393.access$5300(this.outer);
        this.outer.trackTitle = this.item.title;
        // A null result still shows the dialog, with blank title, artist and album.
        if (trackInfo != null) {
            this.outer.infoTitle = trackInfo.title;
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
        } else {
            this.outer.infoTitle = "";
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
        }
        // The comment is always blank here, whatever the result.
        this.outer.infoComment = "";
        this.outer.trackPath = this.item.path;
        Audioplayer_1599967989_5646c4d393.access$5100(this.outer);
        // Always set, even when track info was found.
        this.outer.trackMissing = true;
        Audioplayer_1599967989_5646c4d393.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
