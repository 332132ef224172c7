package com.briletia.Ipankfullalbumoffline2020;

/**
 * Fills the same fields as Audioplayer_Activity$InfoHandler, but artist, album and genre are
 * always empty. Here updateControls runs before the fields are set.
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
        AudioplayerActivity.hideProgress(this.outer);
        AudioplayerActivity.updateControls(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackLocation = this.item.location;
        AudioplayerActivity.refreshOptionsMenu(this.outer);
        this.outer.trackInfoLoaded = true;
        this.outer.showDialog(2);
    }
}
