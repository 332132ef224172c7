package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_1602270120_f72acf3ae7$LoadCallback implements Downloader.ResultCallback {
    final AudioItem item;
    final AudioplayerActivity outer;

    Audioplayer_1602270120_f72acf3ae7$LoadCallback(AudioplayerActivity outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onError(String message, int resultCode) {
        // Only result codes -3 and -1 are kept as the error message. Any other code leaves
        // errorMessage unchanged.
        if (resultCode == Downloader.ERROR_UNACCEPTABLE_TYPE || resultCode == Downloader.ERROR_IO) {
            outer.errorMessage = message;
        }
    }

    @Override
    public final void onResult(AudioInfo audioInfo) {
        AudioplayerActivity.handleAudioInfo(outer, item, audioInfo);
    }
}
