package com.briletia.Ipankfullalbumoffline2020;

/**
 * Shows dialog 2 for the item without track info. Album, title, track number and links are empty,
 * and artist and location come from the item.
 */
final class Audioplayer_1599125296_d0cdcd3395$ShowInfoRunnable implements Runnable {
    final AudioplayerActivity outer;

    final AudioItem item;

    Audioplayer_1599125296_d0cdcd3395$ShowInfoRunnable(AudioplayerActivity outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);

        // 1) show audio text view by setting the text fields of the private member
        AudioplayerActivity.hideProgress(this.outer);
        AudioplayerActivity.updateControls(this.outer);
        this.outer.trackArtist = this.item.artist;
        this.outer.trackAlbum = "";
        this.outer.trackTitle = "";
        this.outer.trackNumber = "";
        this.outer.trackComment = "";
        this.outer.trackLocation = this.item.location;
        AudioplayerActivity.refreshOptionsMenu(this.outer);

        // Set before dialog 2 is shown.
        this.outer.trackInfoLoaded = true;

        // 2) show audio text view
        this.outer.showDialog(2);
    }
}
