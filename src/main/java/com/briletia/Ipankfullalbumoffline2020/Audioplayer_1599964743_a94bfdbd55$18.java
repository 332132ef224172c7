package com.briletia.Ipankfullalbumoffline2020;

/**
 * Shows the info dialog with only the item's title and description.
 */
final class Audioplayer_1599964743_a94bfdbd55$18 implements Runnable {

    @Override
    public final void run() {
        player.removeDialog(3);
        Audioplayer_1599964743_a94bfdbd55.access$5300(player);
        Audioplayer_1599964743_a94bfdbd55.access$5500(player);

        player.trackTitle = item.title;
        // Every other field is cleared so details from a previously shown track are not displayed.
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackYear = "";
        player.trackComment = "";
        player.trackDescription = item.description;
        Audioplayer_1599964743_a94bfdbd55.access$5100(player);
        player.showingTrackInfo = true;

        player.showDialog(2);
    }

    Audioplayer_1599964743_a94bfdbd55$18(Audioplayer_1599964743_a94bfdbd55 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    final Audioplayer_1599964743_a94bfdbd55 player;
    final AudioItem item;
}
