package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_1601976244_99a1051ff5$18 implements Runnable {
   final Audioplayer_1601976244_99a1051ff5 outer;
   final AudioItem item;

   Audioplayer_1601976244_99a1051ff5$18(Audioplayer_1601976244_99a1051ff5 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.clearTrackInfo();
      this.outer.refreshTrackInfoViews();
      this.outer.trackTitle = this.item.title;
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackGenre = "";
      this.outer.trackComment = "";
      this.outer.trackPath = this.item.path;
      this.outer.updateTrackInfo();
      this.outer.trackInfoShown = true;
      this.outer.showDialog(2);
   }
}
