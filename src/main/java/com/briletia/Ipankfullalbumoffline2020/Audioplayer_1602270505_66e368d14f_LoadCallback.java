/*
 * Downloader.ResultCallback tied to one activity and audio item. A result is handed, with both of
 * them, to AudioplayerActivity.handleAudioInfo. An error only records its message on the activity
 * for the codes listed below, and nothing is shown or retried here.
 */
package com.briletia.Ipankfullalbumoffline2020;

final class Audioplayer_1602270505_66e368d14f_LoadCallback implements Downloader.ResultCallback
{
    final AudioplayerActivity outer;

    final AudioItem item;

    Audioplayer_1602270505_66e368d14f_LoadCallback(AudioplayerActivity audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onResult(AudioInfo audioinfo)
    {
        AudioplayerActivity.handleAudioInfo(outer, item, audioinfo);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep the message in errorMessage; every other code is dropped.
        switch(code)
        {
        case Downloader.ERROR_UNACCEPTABLE_TYPE:
        case Downloader.ERROR_IO:
            outer.errorMessage = message;
            break;
        }
    }
}
