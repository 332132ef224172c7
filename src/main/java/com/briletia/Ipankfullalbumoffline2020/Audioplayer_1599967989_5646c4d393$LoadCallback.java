/*
 * Passes a Downloader result and its item to AudioplayerActivity.handleAudioInfo; onError records
 * the message for only two codes.
 */
package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_1599967989_5646c4d393$LoadCallback implements Downloader.ResultCallback {
    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1599967989_5646c4d393$LoadCallback(AudioplayerActivity audioPlayer, AudioItem item) {
        this.outer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void onResult(AudioInfo audioInfo) {
        AudioplayerActivity.handleAudioInfo(this.outer, this.item, audioInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Other codes are dropped, so errorMessage keeps whatever an earlier error left there.
        if (code == Downloader.ERROR_UNACCEPTABLE_TYPE || code == Downloader.ERROR_IO) {
            this.outer.errorMessage = message;
        }
    }
}
