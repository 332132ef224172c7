package com.briletia.Ipankfullalbumoffline2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share: a cancel when destroyed
 * mid-work, the foreground for those started with startForegroundService, and the reply that
 * carries the request's extras back to AudioCacheService.
 */
abstract class AudioCacheWorker extends IntentService {

    // Raised when the service is destroyed during its work.
    volatile boolean cancelled;

    AudioCacheWorker(String name) {
        super(name);
    }

    void startForeground(int id) {
        startForeground(id, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    void reply(String action, Intent request) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
