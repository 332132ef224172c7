package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_1601976244_99a1051ff5$18 implements Runnable {
   final AudioplayerActivity outer;
   final AudioItem item;

   Audioplayer_1601976244_99a1051ff5$18(AudioplayerActivity activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      AudioplayerActivity.access$5300(this.outer);
      AudioplayerActivity.access$5500(this.outer);
      this.outer.trackTitle = this.item.title;
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackGenre = "";
      this.outer.trackComment = "";
      this.outer.trackLocation = this.item.location;
      AudioplayerActivity.access$5100(this.outer);
      this.outer.trackInfoLoaded = true;
      this.outer.showDialog(2);
   }
}
