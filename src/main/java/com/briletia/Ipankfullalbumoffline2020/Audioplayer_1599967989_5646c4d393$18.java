package com.briletia.Ipankfullalbumoffline2020;

/**
 * Fallback with no track info. It blanks every info field, keeps only the item's title and path,
 * and then shows dialog 2.
 */
final class Audioplayer_1599967989_5646c4d393$18 implements Runnable {
    final Audioplayer_1599967989_5646c4d393 outer;
    final AudioItem item;

    Audioplayer_1599967989_5646c4d393$18(Audioplayer_1599967989_5646c4d393 audioPlayer, AudioItem item) {
        this.outer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1599967989_5646c4d393.access$5300(this.outer);
        Audioplayer_1599967989_5646c4d393.access$5500(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.infoTitle = "";
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoComment = "";
        this.outer.trackPath = this.item.path;
        Audioplayer_1599967989_5646c4d393.access$5100(this.outer);
        // Set just before dialog 2 is shown, as in the track-info callback.
        this.outer.trackMissing = true;
        this.outer.showDialog(2);
    }
}
