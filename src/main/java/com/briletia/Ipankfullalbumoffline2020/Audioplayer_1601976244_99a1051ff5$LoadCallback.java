/*
 * Callback tied to one AudioItem. onResult hands the result and that item to
 * AudioplayerActivity.handleAudioInfo, while onError keeps only some messages.
 */
package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_1601976244_99a1051ff5$LoadCallback implements Downloader.ResultCallback {
   final AudioplayerActivity outer;
   final AudioItem item;

   Audioplayer_1601976244_99a1051ff5$LoadCallback(AudioplayerActivity activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void onResult(AudioInfo audioInfo) {
      AudioplayerActivity.handleAudioInfo(this.outer, this.item, audioInfo);
   }

   @Override
   public final void onError(String message, int errcode) {
      // Only error codes -3 and -1 record the message; every other code is ignored.
      if (errcode == Downloader.ERROR_UNACCEPTABLE_TYPE || errcode == Downloader.ERROR_IO) {
         // Each matching error overwrites errorMessage, so only the latest such message is kept.
         this.outer.errorMessage = message;
      }
   }
}
