package com.briletia.Ipankfullalbumoffline2020;

/**
 * The state of one track in a cache; fileName is relative to the cache's directory.
 */
final class CacheItem {

    enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    boolean cached;
    CacheStatus status = CacheStatus.READY;
    int progress;
    int size;

    static CacheItem empty() {
        return new CacheItem();
    }
}
