/*
 * Fills the activity's track fields for one item once its tags arrive, then closes dialog 3 and
 * opens dialog 2. Title and description come from the item, while artist, album and year come from
 * the tags.
 */
package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_1602270120_f72acf3ae7$InfoLoadCallback implements InfoCallback {
    final AudioItem item;
    final AudioplayerActivity outer;

    Audioplayer_1602270120_f72acf3ae7$InfoLoadCallback(AudioplayerActivity outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        AudioplayerActivity.hideProgress(outer);
        outer.trackTitle = item.title;
        // A null trackInfo sets artist, album and year to empty strings, so no earlier track's
        // values are left.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackComment = "";
        outer.trackDescription = item.description;
        AudioplayerActivity.refreshOptionsMenu(outer);
        outer.trackInfoLoaded = true;
        AudioplayerActivity.updateControls(outer);
        // Dialog 2 opens last, after every field and trackInfoLoaded are set.
        outer.showDialog(2);
    }
}
