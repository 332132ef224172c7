/*
 * Result callback bound to one AudioItem. A result is passed with that item to
 * AudioplayerActivity.handleAudioInfo, and errors with ERROR_IO or ERROR_UNACCEPTABLE_TYPE store
 * their message on the activity.
 */
package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_1599968571_34aa875708$LoadCallback implements Downloader.ResultCallback {
    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1599968571_34aa875708$LoadCallback(AudioplayerActivity activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(AudioInfo audioinfo) {
        AudioplayerActivity.handleAudioInfo(outer, item, audioinfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -1 and -3 store the message. Every other error code is ignored.
        if (code == Downloader.ERROR_IO || code == Downloader.ERROR_UNACCEPTABLE_TYPE) {
            // errorMessage is overwritten, not appended, so a later matching error replaces an
            // earlier one.
            outer.errorMessage = message;
        }
    }
}
