package com.briletia.Ipankfullalbumoffline2020;

/**
 * Same fields as TrackInfoCallback with null metadata, except that updateControls runs before the
 * fields are filled.
 */
final class TrackInfoFallbackRunnable implements Runnable {


    final AudioplayerActivity this$0;

    final AudioItem item;


    TrackInfoFallbackRunnable(AudioplayerActivity paramAnonymousAudioplayer,AudioItem item) {

         this$0 = paramAnonymousAudioplayer;
         this.item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        AudioplayerActivity.hideProgress(this$0);
        AudioplayerActivity.updateControls(this$0);

        this$0.trackTitle = this.item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackComment = "";
        this$0.trackLocation = this.item.location;
        AudioplayerActivity.refreshOptionsMenu(this$0);
        this$0.trackInfoLoaded = true;
        this$0.showDialog(2);
    }
}
