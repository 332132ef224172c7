package com.briletia.Ipankfullalbumoffline2020;

/**
 * Same fields as TrackInfoCallback with null metadata, except that access$5500 runs before the
 * fields are filled.
 */
final class TrackInfoFallbackRunnable implements Runnable {


    final Audioplayer_1602101724_f422154b6e this$0;

    final AudioItem item;


    TrackInfoFallbackRunnable(Audioplayer_1602101724_f422154b6e paramAnonymousAudioplayer,AudioItem item) {

         this$0 = paramAnonymousAudioplayer;
         this.item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1602101724_f422154b6e.access$5300(this$0);
        Audioplayer_1602101724_f422154b6e.access$5500(this$0);

        this$0.infoTitle = this.item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoLocation = this.item.location;
        Audioplayer_1602101724_f422154b6e.access$5100(this$0);
        this$0.infoLoaded = true;
        this$0.showDialog(2);
    }
}
