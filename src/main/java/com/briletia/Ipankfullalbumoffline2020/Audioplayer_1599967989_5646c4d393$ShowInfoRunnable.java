package com.briletia.Ipankfullalbumoffline2020;

/**
 * Fallback with no track info. It blanks every info field, keeps only the item's title and location,
 * and then shows dialog 2.
 */
final class Audioplayer_1599967989_5646c4d393$ShowInfoRunnable implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1599967989_5646c4d393$ShowInfoRunnable(AudioplayerActivity audioPlayer, AudioItem item) {
        this.outer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        AudioplayerActivity.hideProgress(this.outer);
        AudioplayerActivity.updateControls(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackInfoTitle = "";
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackComment = "";
        this.outer.trackLocation = this.item.location;
        AudioplayerActivity.refreshOptionsMenu(this.outer);
        // Set just before dialog 2 is shown, as in the track-info callback.
        this.outer.trackInfoLoaded = true;
        this.outer.showDialog(2);
    }
}
