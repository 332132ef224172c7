package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_1601976244_99a1051ff5$InfoLoadCallback implements InfoCallback {
   final AudioplayerActivity outer;
   final AudioItem item;

   Audioplayer_1601976244_99a1051ff5$InfoLoadCallback(AudioplayerActivity activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   /**
    * Dismisses dialog 3 and shows dialog 2 even when info is null, with artist, album and genre
    * left blank. Fields are set before refreshOptionsMenu so it sees them.
    */
   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.outer.removeDialog(3);
      AudioplayerActivity.hideProgress(this.outer);
      this.outer.trackTitle = this.item.title;
      if (info != null) {
         this.outer.trackArtist = info.artist;
         this.outer.trackAlbum = info.album;
         this.outer.trackGenre = info.genre;
      } else {
         this.outer.trackArtist = "";
         this.outer.trackAlbum = "";
         this.outer.trackGenre = "";
      }

      // The comment is always blank, whatever info holds.
      this.outer.trackComment = "";
      this.outer.trackLocation = this.item.location;
      AudioplayerActivity.refreshOptionsMenu(this.outer);
      this.outer.trackInfoLoaded = true;
      AudioplayerActivity.updateControls(this.outer);
      this.outer.showDialog(2);
   }
}
