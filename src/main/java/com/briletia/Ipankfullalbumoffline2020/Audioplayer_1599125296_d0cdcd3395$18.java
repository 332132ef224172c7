package com.briletia.Ipankfullalbumoffline2020;

/**
 * Shows dialog 2 for the item without track info. Album, title, track number and links are empty,
 * and artist and URL come from the item.
 */
final class Audioplayer_1599125296_d0cdcd3395$18 implements Runnable {
    final Audioplayer_1599125296_d0cdcd3395 outer;

    final AudioItem item;

    Audioplayer_1599125296_d0cdcd3395$18(Audioplayer_1599125296_d0cdcd3395 outer_this, final AudioItem item) {
        this.outer = outer_this;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);

        // 1) show audio text view by setting the text fields of the private member
        Audioplayer_1599125296_d0cdcd3395.access$5300(this.outer);
        Audioplayer_1599125296_d0cdcd3395.access$5500(this.outer);
        this.outer.infoArtist = this.item.artist;
        this.outer.infoAlbum = "";
        this.outer.infoTitle = "";
        this.outer.infoTrackNumber = "";
        this.outer.infoLinks = "";
        this.outer.infoUrl = this.item.url;
        Audioplayer_1599125296_d0cdcd3395.access$5100(this.outer);

        // Set before dialog 2 is shown.
        this.outer.showingAudioText = true;

        // 2) show audio text view
        this.outer.showDialog(2);
    }
}
