package com.briletia.Ipankfullalbumoffline2020;

import android.app.PendingIntent;

/**
 * What a client of AudioCacheService calls once bound; every item call acts on the current cache.
 */
interface AudioCacheApi {

    // Told of every change of an item in the current cache.
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }

    String getCacheDirectory();

    CacheItem getItem(String uri);

    boolean containsItem(String uri);

    boolean isFileCached(String uri);

    String getFilePath(String uri);

    String getTempPath(String uri);

    boolean queueDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean deleteItem(String uri);

    void cancelDownload(String uri);

    void prefetchCache(String fileName);

    void setItemProgress(String uri, int progress, CacheItem.CacheStatus status);

    void setItemSaved(String uri, boolean saved);

    void setItemSize(String uri, int size);

    void setItemStatus(String uri, CacheItem.CacheStatus status);

    void selectCache(String fileName);
}
