/*
 * Shows dialog 2 for one item without track info. It removes dialog 3 and hides progress. Artist,
 * album, genre and comment are blanked, while the title and location come from the item.
 */
package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_1601976244_99a1051ff5$ShowInfoRunnable implements Runnable {
   final AudioplayerActivity outer;
   final AudioItem item;

   Audioplayer_1601976244_99a1051ff5$ShowInfoRunnable(AudioplayerActivity activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      AudioplayerActivity.hideProgress(this.outer);
      // Controls are updated before trackInfoLoaded is set to true at the end.
      AudioplayerActivity.updateControls(this.outer);
      this.outer.trackTitle = this.item.title;
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackGenre = "";
      this.outer.trackComment = "";
      this.outer.trackLocation = this.item.location;
      AudioplayerActivity.refreshOptionsMenu(this.outer);
      this.outer.trackInfoLoaded = true;
      this.outer.showDialog(2);
   }
}
