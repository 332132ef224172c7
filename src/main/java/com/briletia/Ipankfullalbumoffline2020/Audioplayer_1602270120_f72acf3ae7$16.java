package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_1602270120_f72acf3ae7$16 implements AudioInfoLoader.ResultCallback {
    final AudioItem item;
    final Audioplayer_1602270120_f72acf3ae7 outer;

    Audioplayer_1602270120_f72acf3ae7$16(Audioplayer_1602270120_f72acf3ae7 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMessage(String message, int resultCode) {
        // Only result codes -3 and -1 are kept as the info error message. Any other code leaves
        // infoErrorMessage unchanged.
        if (resultCode == -3 || resultCode == -1) {
            outer.infoErrorMessage = message;
        }
    }

    @Override
    public final void onAudioInfo(AudioInfo audioInfo) {
        Audioplayer_1602270120_f72acf3ae7.access$3300(outer, item, audioInfo);
    }
}
