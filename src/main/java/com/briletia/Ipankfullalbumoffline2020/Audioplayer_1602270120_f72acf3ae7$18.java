package com.briletia.Ipankfullalbumoffline2020;

/**
 * Opens the same info dialog as $17 with only the title and description. Every other field is
 * blanked so nothing from an earlier track shows.
 */
final class Audioplayer_1602270120_f72acf3ae7$18 implements Runnable {
    final AudioItem item;
    final Audioplayer_1602270120_f72acf3ae7 outer;

    Audioplayer_1602270120_f72acf3ae7$18(Audioplayer_1602270120_f72acf3ae7 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1602270120_f72acf3ae7.access$5300(outer);
        Audioplayer_1602270120_f72acf3ae7.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1602270120_f72acf3ae7.access$5100(outer);
        outer.showingInfoDialog = true;
        outer.showDialog(2);
    }
}
