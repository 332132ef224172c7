package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_1601976244_99a1051ff5$16 implements AudioInfoLoader.ResultCallback {
   final Audioplayer_1601976244_99a1051ff5 outer;
   final AudioItem item;

   Audioplayer_1601976244_99a1051ff5$16(Audioplayer_1601976244_99a1051ff5 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void onResult(AudioInfo audioInfo) {
      this.outer.handleAudioInfo(this.item, audioInfo);
   }

   @Override
   public final void onError(String downloadId, int errcode) {
      // Only error codes -3 and -1 record the failed download id; every other code is ignored.
      if (errcode == -3 || errcode == -1) {
         this.outer.failedDownloadId = downloadId;
      }
   }
}
