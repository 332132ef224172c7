package com.briletia.Ipankfullalbumoffline2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the cache registered under FILENAME to the app's file of that name and answers SAVED,
 * CANCELLED or ERROR. Started with startForegroundService, so it enters the foreground.
 */
public class AudioCacheSaver extends IntentService {

    // Raised when the service is destroyed during a save.
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.albumapp.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.write(this, fileName);
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.example.albumapp.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.albumapp.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
