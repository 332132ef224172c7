package com.briletia.Ipankfullalbumoffline2020;

/**
 * Opens the same info dialog as $InfoLoadCallback with only the title and description. Every
 * other field is blanked so nothing from an earlier track shows.
 */
final class Audioplayer_1602270120_f72acf3ae7$ShowInfoRunnable implements Runnable {
    final AudioItem item;
    final AudioplayerActivity outer;

    Audioplayer_1602270120_f72acf3ae7$ShowInfoRunnable(AudioplayerActivity outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        AudioplayerActivity.hideProgress(outer);
        AudioplayerActivity.updateControls(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackDescription = item.description;
        AudioplayerActivity.refreshOptionsMenu(outer);
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
