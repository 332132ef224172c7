package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_1599968571_34aa875708$16 implements Downloader.ResultCallback {
    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1599968571_34aa875708$16(AudioplayerActivity audioplayer_1599968571_34aa875708, AudioItem audioitem) {
        outer = audioplayer_1599968571_34aa875708;
        item = audioitem;
    }

    @Override
    public final void onResult(AudioInfo audioinfo) {
        AudioplayerActivity.handleAudioInfo(outer, item, audioinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -1 and -3 store the message. Every other error code is ignored.
        if (i == -1 || i == -3) {
            outer.errorMessage = s;
        }
    }
}
