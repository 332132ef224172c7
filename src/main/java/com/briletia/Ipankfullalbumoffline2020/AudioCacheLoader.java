package com.briletia.Ipankfullalbumoffline2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the app's cache file FILENAME, registers the map under that name and answers LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR, passing MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

    // Raised when the service is destroyed during a load.
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.albumapp.extra.FILENAME");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheMap.read(this, fileName);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(fileName, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent reply = new Intent("com.example.albumapp.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
