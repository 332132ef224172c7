/*
 * Runnable that shows the track dialog without fetched info. It closes dialog 3 and the progress
 * display, fills the track fields from the item's title and location with the rest blank, marks
 * the info as loaded and opens dialog 2.
 */
package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_1602270505_66e368d14f_ShowInfoRunnable implements Runnable
{
    final AudioplayerActivity outer;

    final AudioItem item;

    public final void run()
    {
        outer.removeDialog(3);
        AudioplayerActivity.hideProgress(outer);
        // Here the controls are updated before the track fields and trackInfoLoaded change,
        // whereas InfoLoadCallback updates them after.
        AudioplayerActivity.updateControls(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackComment = "";
        outer.trackDescription = "";
        outer.trackLocation = item.location;
        AudioplayerActivity.refreshOptionsMenu(outer);
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }

    Audioplayer_1602270505_66e368d14f_ShowInfoRunnable(AudioplayerActivity audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
}
