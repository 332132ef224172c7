package com.briletia.Ipankfullalbumoffline2020;

/**
 * Fills the same fields as Audioplayer_Activity$InfoHandler, but artist, album and genre are
 * always empty. Here access$5500 runs before the fields are set.
 */
final class Audioplayer_Activity$ShowTrackRunnable implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_Activity$ShowTrackRunnable(AudioplayerActivity outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        AudioplayerActivity.access$5300(this.outer);
        AudioplayerActivity.access$5500(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackLocation = this.item.location;
        AudioplayerActivity.access$5100(this.outer);
        this.outer.trackInfoLoaded = true;
        this.outer.showDialog(2);
    }
}
