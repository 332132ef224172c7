/*
 * Hands a Downloader result and its item to AudioplayerActivity.handleAudioInfo. An error sets the
 * activity's errorMessage only for ERROR_UNACCEPTABLE_TYPE and ERROR_IO, and other codes leave it
 * unchanged.
 */
package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_1599964743_a94bfdbd55$LoadCallback implements Downloader.ResultCallback {

    @Override
    public final void onResult(AudioInfo info) {
        AudioplayerActivity.handleAudioInfo(player, item, info);
    }

    @Override
    public final void onError(String error, int code) {
        if (code == Downloader.ERROR_UNACCEPTABLE_TYPE || code == Downloader.ERROR_IO) {
            player.errorMessage = error;
        }
    }

    Audioplayer_1599964743_a94bfdbd55$LoadCallback(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    final AudioplayerActivity player;
    final AudioItem item;
}
