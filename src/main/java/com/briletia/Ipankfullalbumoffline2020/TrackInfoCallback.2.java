package com.briletia.Ipankfullalbumoffline2020;

/**
 * Fills the player's info fields for item, then shows dialog 2.
 */
final class TrackInfoCallback implements InfoCallback {

    final AudioItem item;

    final Audioplayer_1602101724_f422154b6e this$0;

    TrackInfoCallback(Audioplayer_1602101724_f422154b6e paramAnonymousAudioplayer,AudioItem item) {

         this$0 = paramAnonymousAudioplayer;
         this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        this$0.removeDialog(3);
        Audioplayer_1602101724_f422154b6e.access$5300(this$0);
        this$0.infoTitle = this.item.title;
        // Null metadata gives an empty artist, album and year. The title and location always come
        // from item.
        if (paramTrackInfo != null) {
            this$0.infoArtist = paramTrackInfo.artist;
            this$0.infoAlbum = paramTrackInfo.album;
            this$0.infoYear = paramTrackInfo.year;
        }else{
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoLocation = this.item.location;
        Audioplayer_1602101724_f422154b6e.access$5100(this$0);
        // Set before access$5500 runs, unlike the fallback.
        this$0.infoLoaded = true;
        Audioplayer_1602101724_f422154b6e.access$5500(this$0);
        this$0.showDialog(2);
    }
}
