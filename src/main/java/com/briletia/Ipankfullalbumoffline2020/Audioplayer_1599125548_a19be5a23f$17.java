package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_1599125548_a19be5a23f$17
    implements InfoCallback
{

    Audioplayer_1599125548_a19be5a23f$17(Audioplayer_1599125548_a19be5a23f activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Fields are filled before showDialog(2) is called. A null trackinfo gives empty artist,
        // album and genre, and the comment is always cleared.
        outer.removeDialog(3);
        Audioplayer_1599125548_a19be5a23f.access$5300(outer);
        outer.infoTitle = item.title;
        if (trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        // The title and path always come from the item, whether or not trackinfo is null.
        outer.infoPath = item.path;
        Audioplayer_1599125548_a19be5a23f.access$5100(outer);
        outer.trackInfoShown = true;
        Audioplayer_1599125548_a19be5a23f.access$5500(outer);
        outer.showDialog(2);
    }

    final Audioplayer_1599125548_a19be5a23f outer;
    final AudioItem item;
}
