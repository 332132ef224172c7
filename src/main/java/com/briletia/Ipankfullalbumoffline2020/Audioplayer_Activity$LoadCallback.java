/*
 * Takes a Downloader load's outcome for one item. An error with ERROR_UNACCEPTABLE_TYPE or
 * ERROR_IO stores its message in errorMessage, and a result is passed to handleAudioInfo together
 * with the item.
 */
package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_Activity$LoadCallback implements Downloader.ResultCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_Activity$LoadCallback(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
        this.activity = audioplayerActivity;
        this.item = audioItem;
    }

    @Override
    public final void onError(String message, int code) {
        // Keep the message only for these error codes.
        if (code == Downloader.ERROR_UNACCEPTABLE_TYPE || code == Downloader.ERROR_IO) {
            // Any other code leaves errorMessage as it was.
            this.activity.errorMessage = message;
        }
    }

    @Override
    public final void onResult(AudioInfo audioInfo) {
        AudioplayerActivity.handleAudioInfo(this.activity, this.item, audioInfo);
    }
}
