package com.briletia.Ipankfullalbumoffline2020;

/**
 * Passes download status and result for one item back to the owning player.
 */
final class TrackDownloadCallback implements Downloader.ResultCallback {


    final AudioplayerActivity this$0;

    final AudioItem item;



    TrackDownloadCallback(AudioplayerActivity paramAnonymousAudioplayer,AudioItem item) {

        this$0 = paramAnonymousAudioplayer;
        this.item = item;
    }


    @Override
    public final void onError(String paramString, int paramInt) {
        // Only the codes -1 and -3 keep the message
        if ((paramInt != -1) && (paramInt != -3)) {
            return;
        }
        // Overwrites any earlier message; all other codes leave errorMessage unchanged.
        this$0.errorMessage = paramString;
    }

    @Override
    public final void onResult(AudioInfo paramAudioInfo) {
        AudioplayerActivity.handleAudioInfo(this$0, this.item, paramAudioInfo);
    }
}
