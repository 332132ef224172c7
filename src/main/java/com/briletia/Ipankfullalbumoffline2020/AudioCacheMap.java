package com.briletia.Ipankfullalbumoffline2020;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * The items of one cache by uri, eldest first. Past its capacity the eldest item is dropped and
 * its file deleted. The service's main thread and the saver, loader and updater threads share a
 * map, so every access is synchronized.
 */
final class AudioCacheMap {

    interface FileRemovalListener {
        void onFileRemoved(String key, String fileName, boolean success);
    }

    // Stands for "no cache"; AudioCacheService replaces it.
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile FileRemovalListener fileRemovalListener;
    volatile AudioCacheApi.StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int capacity, FileRemovalListener listener) {
        this.fileRemovalListener = listener;
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                File file = new File(getDirectory(), eldest.getValue().fileName);
                if (eldest.getValue().fileName.length() > 0 && file.exists()) {
                    boolean success = file.delete();
                    if (fileRemovalListener != null) {
                        fileRemovalListener.onFileRemoved(eldest.getKey(), file.getAbsolutePath(), success);
                    }
                }
                return true;
            }
        };
    }

    // The download folder: the album's folder in the shared music directory.
    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "Ipankfullalbumoffline2020").getAbsolutePath();
    }

    // A file name of the uri's own, prefixed by its hash so that equal names of two uris differ.
    String createFileName(String uri) {
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    synchronized boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    synchronized boolean isFileCached(String uri) {
        return getItem(uri).cached;
    }

    synchronized String getFilePath(String uri) {
        String fileName = getItem(uri).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    // Where a download of the uri may write before the file is complete.
    synchronized String getTempPath(String uri) {
        String path = getFilePath(uri);
        return path.length() > 0 ? path + ".tmp" : "";
    }

    void setFileName(String uri, String fileName) {
        changed(uri).fileName = fileName;
        report(uri);
    }

    void setStatus(String uri, CacheItem.CacheStatus status) {
        changed(uri).status = status;
        report(uri);
    }

    void setCached(String uri, boolean cached) {
        changed(uri).cached = cached;
        report(uri);
    }

    void setProgress(String uri, int progress, CacheItem.CacheStatus status) {
        CacheItem item = changed(uri);
        item.progress = progress;
        item.status = status;
        report(uri);
    }

    void setSize(String uri, int size) {
        changed(uri).size = size;
        report(uri);
    }

    // Adds the other map's items; where both hold a uri, the other map's item wins.
    synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    private synchronized CacheItem changed(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void report(String uri) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, getStatus(uri));
        }
    }

    // Writes the items as JSON to the app's file of that name.
    synchronized void write(Context context, String name) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName).put("cached", item.cached)
                    .put("status", item.status.name()).put("progress", item.progress).put("size", item.size));
        }
        OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    // Reads a map written by write; FileNotFoundException when there is no such file.
    static AudioCacheMap read(Context context, String name) throws IOException, JSONException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        InputStream in = context.openFileInput(name);
        JSONObject json;
        try {
            json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (NoSuchElementException e) {
            throw new JSONException("empty file");
        } finally {
            in.close();
        }
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            JSONObject value = json.getJSONObject(uri);
            CacheItem item = map.changed(uri);
            item.fileName = value.getString("fileName");
            item.cached = value.getBoolean("cached");
            item.status = CacheItem.CacheStatus.valueOf(value.getString("status"));
            item.progress = value.getInt("progress");
            item.size = value.getInt("size");
        }
        return map;
    }
}
