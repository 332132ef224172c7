/*
 * Receives a Downloader result for one item and passes it, with that item, to
 * AudioplayerActivity.handleAudioInfo; on failure it may record the message in the activity's
 * errorMessage.
 */
package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_1599125296_d0cdcd3395$LoadCallback implements Downloader.ResultCallback {
    final AudioplayerActivity outer;

    final AudioItem item;

    Audioplayer_1599125296_d0cdcd3395$LoadCallback(AudioplayerActivity outer,
                                         final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(AudioInfo result) {
        // track info callback
        AudioplayerActivity.handleAudioInfo(this.outer, this.item,  // audio item
                result);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Any other code leaves errorMessage as it was, so an older message can outlive this
        // error.
        if (errorCode == Downloader.ERROR_UNACCEPTABLE_TYPE || errorCode == Downloader.ERROR_IO) {
            // only these error codes keep the error message
            this.outer.errorMessage = message;
        }
    }
}
