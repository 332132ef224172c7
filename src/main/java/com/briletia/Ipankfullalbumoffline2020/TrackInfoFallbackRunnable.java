/*
 * Fills the activity's track fields when no metadata is available: title and location come from
 * the item, the other text fields become empty. trackInfoLoaded is set only after every field is
 * filled, just before dialog 2 opens.
 */
package com.briletia.Ipankfullalbumoffline2020;

/**
 * Same fields as TrackInfoCallback with null metadata, except that updateControls runs before the
 * fields are filled.
 */
final class TrackInfoFallbackRunnable implements Runnable {


    final AudioplayerActivity outer;

    final AudioItem item;


    TrackInfoFallbackRunnable(AudioplayerActivity outer,AudioItem item) {

         this.outer = outer;
         this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        AudioplayerActivity.hideProgress(outer);
        AudioplayerActivity.updateControls(outer);

        outer.trackTitle = this.item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackLocation = this.item.location;
        AudioplayerActivity.refreshOptionsMenu(outer);
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
