/*
 * InfoCallback tied to one activity and audio item. When track info arrives, it closes dialog 3
 * and the progress display and fills the activity's track fields: title and location from the
 * item, and artist, album and comment from the info. It then refreshes the menu, marks the info as
 * loaded, updates the controls and opens dialog 2.
 */
package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_1602270505_66e368d14f_InfoLoadCallback implements InfoCallback
{
    final AudioplayerActivity outer;

    final AudioItem item;

    Audioplayer_1602270505_66e368d14f_InfoLoadCallback(AudioplayerActivity audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        AudioplayerActivity.hideProgress(outer);
        outer.trackTitle = item.title;
        // A null info still shows the dialog, with artist, album and comment blank instead of left
        // over from an earlier track.
        if(trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackComment = trackinfo.comment;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackComment = "";
        }
        // The description is cleared in both cases, because the fetched info supplies no value for
        // it.
        outer.trackDescription = "";
        outer.trackLocation = item.location;
        AudioplayerActivity.refreshOptionsMenu(outer);
        outer.trackInfoLoaded = true;
        AudioplayerActivity.updateControls(outer);
        outer.showDialog(2);
    }
}
