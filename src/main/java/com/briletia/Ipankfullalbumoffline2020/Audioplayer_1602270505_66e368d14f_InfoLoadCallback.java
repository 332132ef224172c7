package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_1602270505_66e368d14f_InfoLoadCallback implements InfoCallback
{
    final Audioplayer_1602270505_66e368d14f outer;

    final AudioItem item;

    Audioplayer_1602270505_66e368d14f_InfoLoadCallback(Audioplayer_1602270505_66e368d14f audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }

    /**
     * Clears dialog 3 and fills the info fields before showing dialog 2.
     */
    @Override
    public final void onInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audioplayer_1602270505_66e368d14f.access$5300(outer);
        outer.infoTitle = item.title;
        // A null trackinfo leaves artist, album and comment as empty strings rather than null.
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoComment = trackinfo.comment;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoComment = "";
        }
        outer.infoDetails = "";
        outer.infoLocation = item.location;
        Audioplayer_1602270505_66e368d14f.access$5100(outer);
        outer.infoDialogShown = true;
        Audioplayer_1602270505_66e368d14f.access$5500(outer);
        outer.showDialog(2);
    }
}
