package com.briletia.Ipankfullalbumoffline2020;

/**
 * Receives the audio info lookup result for item on behalf of the activity.
 */
final class Audioplayer_Activity$16 implements AudioInfoResolver.ResultCallback {
    final Audioplayer_Activity activity;
    final AudioItem item;

    Audioplayer_Activity$16(Audioplayer_Activity audioplayerActivity, AudioItem audioItem) {
        this.activity = audioplayerActivity;
        this.item = audioItem;
    }

    @Override
    public final void onError(String message, int code) {
        // Keep the message only for these error codes.
        if (code == -3 || code == -1) {
            // Any other error code leaves the previous message in place.
            this.activity.lastErrorMessage = message;
        }
    }

    @Override
    public final void onResolved(AudioInfo audioInfo) {
        Audioplayer_Activity.access$3300(this.activity, this.item, audioInfo);
    }
}
