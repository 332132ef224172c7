package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_1601976244_99a1051ff5$17 implements InfoCallback {
   final Audioplayer_1601976244_99a1051ff5 outer;
   final AudioItem item;

   Audioplayer_1601976244_99a1051ff5$17(Audioplayer_1601976244_99a1051ff5 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   /**
    * Dismisses dialog 3 and shows dialog 2 even when info is null, with artist, album and genre
    * left blank. Fields are set before updateTrackInfo so it sees them.
    */
   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.outer.removeDialog(3);
      this.outer.clearTrackInfo();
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
      this.outer.trackPath = this.item.path;
      this.outer.updateTrackInfo();
      this.outer.trackInfoShown = true;
      this.outer.refreshTrackInfoViews();
      this.outer.showDialog(2);
   }
}
