package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_1602270120_f72acf3ae7$17 implements InfoCallback {
    final AudioItem item;
    final Audioplayer_1602270120_f72acf3ae7 outer;

    Audioplayer_1602270120_f72acf3ae7$17(Audioplayer_1602270120_f72acf3ae7 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audioplayer_1602270120_f72acf3ae7.access$5300(outer);
        outer.infoTitle = item.title;
        // A null trackInfo still opens the info dialog, with artist, album and year blanked rather
        // than left over from an earlier track.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // The comment is cleared every time, so an earlier value is never shown.
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1602270120_f72acf3ae7.access$5100(outer);
        outer.showingInfoDialog = true;
        Audioplayer_1602270120_f72acf3ae7.access$5500(outer);
        outer.showDialog(2);
    }
}
