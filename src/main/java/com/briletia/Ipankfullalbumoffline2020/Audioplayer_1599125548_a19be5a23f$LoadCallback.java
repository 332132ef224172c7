/*
 * Passes a Downloader result for its item on to AudioplayerActivity.handleAudioInfo, and records
 * some error messages on the activity.
 */
package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_1599125548_a19be5a23f$LoadCallback
    implements Downloader.ResultCallback
{

    Audioplayer_1599125548_a19be5a23f$LoadCallback(AudioplayerActivity activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(AudioInfo info)
    {
        AudioplayerActivity.handleAudioInfo(outer, item, info);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -1 and -3 keep the message.
        switch (code)
        {
        // -2 shares the default branch, so errorMessage keeps its previous value.
        case -2: 
        default:
            break;

        // Both labels share one body, so either code overwrites errorMessage with the new message,
        // even when that message is null.
        case Downloader.ERROR_UNACCEPTABLE_TYPE:
        case Downloader.ERROR_IO:
            outer.errorMessage = message;
            break;
        }
    }

    final AudioplayerActivity outer;
    final AudioItem item;
}
