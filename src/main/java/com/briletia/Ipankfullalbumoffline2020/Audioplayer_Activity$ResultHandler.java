package com.briletia.Ipankfullalbumoffline2020;

/**
 * Hands a download result for its item back to the activity through handleAudioInfo.
 */
final class Audioplayer_Activity$ResultHandler implements Downloader.ResultCallback {
    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_Activity$ResultHandler(AudioplayerActivity outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onResult(AudioInfo audioInfo) {
        AudioplayerActivity.handleAudioInfo(this.outer, this.item, audioInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep their message
        if (code == Downloader.ERROR_UNACCEPTABLE_TYPE || code == Downloader.ERROR_IO) {
            // Any other code leaves the previous errorMessage unchanged.
            this.outer.errorMessage = message;
        }
    }
}
