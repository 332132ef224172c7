package com.briletia.Ipankfullalbumoffline2020;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Reads the app's cache file FILENAME, registers the map under that name and answers LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR, passing MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends AudioCacheWorker {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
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
        reply("com.example.albumapp.AudioCacheLoader.broadcast." + result, intent);
    }
}
