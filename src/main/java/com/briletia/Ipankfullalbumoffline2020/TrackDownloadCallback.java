package com.briletia.Ipankfullalbumoffline2020;

/**
 * Passes download status and result for one item back to the owning player.
 */
final class TrackDownloadCallback implements Downloader.ResultCallback {


    final AudioplayerActivity outer;

    final AudioItem item;



    TrackDownloadCallback(AudioplayerActivity outer,AudioItem item) {

        this.outer = outer;
        this.item = item;
    }


    @Override
    public final void onError(String message, int code) {
        // Only the codes -1 and -3 keep the message
        if ((code != Downloader.ERROR_IO) && (code != Downloader.ERROR_UNACCEPTABLE_TYPE)) {
            return;
        }
        // Overwrites any earlier message; all other codes leave errorMessage unchanged.
        outer.errorMessage = message;
    }

    @Override
    public final void onResult(AudioInfo info) {
        AudioplayerActivity.handleAudioInfo(outer, this.item, info);
    }
}
