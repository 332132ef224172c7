package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_1599125548_a19be5a23f$18
    implements Runnable
{

    Audioplayer_1599125548_a19be5a23f$18(Audioplayer_1599125548_a19be5a23f activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1599125548_a19be5a23f.access$5300(outer);
        Audioplayer_1599125548_a19be5a23f.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audioplayer_1599125548_a19be5a23f.access$5100(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

    final Audioplayer_1599125548_a19be5a23f outer;
    final AudioItem item;
}
