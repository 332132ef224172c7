package com.briletia.Ipankfullalbumoffline2020;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED records the file PATH of KEY as downloaded in the cache AUDIO_CACHE_FILENAME,
 * registered or in its file, saves that file and answers SAVED, CANCELLED or ERROR with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started with startForegroundService,
 * so it enters the foreground.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(3);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.albumapp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.albumapp.extra.KEY");
        String path = intent.getStringExtra("com.example.albumapp.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            cache.setFileName(key, new File(path).getName());
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.write(this, fileName);
            result = cancelled ? "CANCELLED" : "SAVED";
        } catch (Exception e) {
            e.printStackTrace();
        }
        reply("com.example.albumapp.AudioCacheUpdater.broadcast." + result, intent);
    }
}
