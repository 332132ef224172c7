package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_1599968571_34aa875708$ShowInfoRunnable implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1599968571_34aa875708$ShowInfoRunnable(AudioplayerActivity activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    /**
     * Fills in only title and location and blanks the rest. Unlike the InfoCallback path,
     * updateControls runs here before the fields are set.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        AudioplayerActivity.hideProgress(outer);
        AudioplayerActivity.updateControls(outer);
        outer.trackTitle = item.title;
        outer.trackAlbum = "";
        outer.trackArtist = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackLocation = item.location;
        AudioplayerActivity.refreshOptionsMenu(outer);
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
