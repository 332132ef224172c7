package com.briletia.Ipankfullalbumoffline2020;

import android.content.Intent;

/**
 * Writes the cache registered under FILENAME to the app's file of that name and answers SAVED,
 * CANCELLED or ERROR. Started with startForegroundService, so it enters the foreground.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(2);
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
        reply("com.example.albumapp.AudioCacheSaver.broadcast." + result, intent);
    }
}
