package com.briletia.Ipankfullalbumoffline2020;

/**
 * Shows the info dialog with only title and location; every other field is blank.
 */
final class Audioplayer_1602270505_66e368d14f_ShowInfoRunnable implements Runnable
{
    final Audioplayer_1602270505_66e368d14f outer;

    final AudioItem item;

    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1602270505_66e368d14f.access$5300(outer);
        Audioplayer_1602270505_66e368d14f.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoDetails = "";
        outer.infoLocation = item.location;
        Audioplayer_1602270505_66e368d14f.access$5100(outer);
        // Set before showDialog so the flag is already true when dialog 2 opens.
        outer.infoDialogShown = true;
        outer.showDialog(2);
    }

    Audioplayer_1602270505_66e368d14f_ShowInfoRunnable(Audioplayer_1602270505_66e368d14f audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }
}
