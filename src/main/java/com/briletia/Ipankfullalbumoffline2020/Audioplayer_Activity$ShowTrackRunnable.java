package com.briletia.Ipankfullalbumoffline2020;

/**
 * Fills the same fields as Audioplayer_Activity$InfoHandler, but artist, album and genre are
 * always empty. Here access$5500 runs before the fields are set.
 */
final class Audioplayer_Activity$ShowTrackRunnable implements Runnable {
    final Audioplayer_Activity outer;
    final AudioItem item;

    Audioplayer_Activity$ShowTrackRunnable(Audioplayer_Activity outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_Activity.access$5300(this.outer);
        Audioplayer_Activity.access$5500(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackPath = this.item.path;
        Audioplayer_Activity.access$5100(this.outer);
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
