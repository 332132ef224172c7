/*
 * Shows dialog 2 for an item with no track info. Title and description come from the item, while
 * artist, album, year and comment are blank.
 */
package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_1599964743_a94bfdbd55$ShowInfoRunnable implements Runnable {

    @Override
    public final void run() {
        player.removeDialog(3);
        AudioplayerActivity.hideProgress(player);
        // updateControls runs here before the fields are set, whereas the info callback calls it
        // after them.
        AudioplayerActivity.updateControls(player);

        player.trackTitle = item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackYear = "";
        player.trackComment = "";
        player.trackDescription = item.description;
        AudioplayerActivity.refreshOptionsMenu(player);
        player.trackInfoLoaded = true;

        player.showDialog(2);
    }

    Audioplayer_1599964743_a94bfdbd55$ShowInfoRunnable(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    final AudioplayerActivity player;
    final AudioItem item;
}
