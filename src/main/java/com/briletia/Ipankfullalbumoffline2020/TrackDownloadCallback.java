package com.briletia.Ipankfullalbumoffline2020;

/**
 * Passes download status and result for one item back to the owning player.
 */
final class TrackDownloadCallback implements Downloader.ResultCallback {


    final Audioplayer_1602101724_f422154b6e this$0;

    final AudioItem item;



    TrackDownloadCallback(Audioplayer_1602101724_f422154b6e paramAnonymousAudioplayer,AudioItem item) {

        this$0 = paramAnonymousAudioplayer;
        this.item = item;
    }


    @Override
    public final void onStatus(String paramString, int paramInt) {
        // Only the codes -1 and -3 keep the message
        if ((paramInt != -1) && (paramInt != -3)) {
            return;
        }
        // Overwrites any earlier message; all other codes leave downloadError unchanged.
        this$0.downloadError = paramString;
    }

    @Override
    public final void onResult(AudioInfo paramAudioInfo) {
        Audioplayer_1602101724_f422154b6e.access$3300(this$0, this.item, paramAudioInfo);
    }
}
