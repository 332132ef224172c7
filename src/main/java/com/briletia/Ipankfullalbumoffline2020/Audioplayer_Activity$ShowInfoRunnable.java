/*
 * Opens dialog 2 for one item without reading tags, filling only the title and location from the
 * item.
 */
package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_Activity$ShowInfoRunnable implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_Activity$ShowInfoRunnable(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
        this.activity = audioplayerActivity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        AudioplayerActivity.hideProgress(this.activity);
        // updateControls runs here before trackInfoLoaded becomes true, the reverse of the
        // InfoLoadCallback classes.
        AudioplayerActivity.updateControls(this.activity);
        this.activity.trackTitle = this.item.title;
        // Artist, album, genre and comment are blanked so no earlier track's values appear.
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackLocation = this.item.location;
        AudioplayerActivity.refreshOptionsMenu(this.activity);
        this.activity.trackInfoLoaded = true;
        this.activity.showDialog(2);
    }
}
