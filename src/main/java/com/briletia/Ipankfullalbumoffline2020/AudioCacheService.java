/*
 * Runs an Android service that keeps a named in-memory map of audio download items and drives
 * downloads, deletions, saves and loads through separate helper services. Requests arrive as start
 * intents in onStartCommand or as direct AudioCacheApi calls through the binder. Work goes to
 * FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater, and four inner receivers
 * registered in onCreate apply those services' result broadcasts to the active map. The fields
 * cache and currentCacheName name the active map, and a static registry holds maps by file name.
 * activeDownloads and pendingUris track downloads started here; when the count returns to zero,
 * changed data is saved and the foreground notification is removed.
 */
package com.briletia.Ipankfullalbumoffline2020;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the AudioCacheApi methods below directly, while start intents reach
 * download, deleteItem, loadCache and saveCache through onStartCommand, so both routes act on the
 * same active map.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Every AudioCacheMap built in this class gets this item limit of 1024.
     */
    static int defaultCapacity() {
        return MAX_CACHE_SIZE;
    }

    // A receiver for intents from FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * A broadcast concerns this service when its AUDIO_CACHE_FILENAME equals currentCacheName
         * (same) or the active map already holds the URI; CANCELLED and ERROR also accept a URI
         * still in pendingUris. DOWNLOADED, CANCELLED and ERROR each remove the URI from
         * pendingUris and may release one unit of activeDownloads; when the count reaches zero,
         * changed data is saved and the service leaves the foreground.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            final String fromUri = intent.getStringExtra("com.example.albumapp.extra.FROM_URI");

            // A missing cache name leaves same false, so matching falls back to containsItem on
            // the active map.
            boolean same = false;

            String cacheFileName = intent.getStringExtra("com.example.albumapp.extra.AUDIO_CACHE_FILENAME");
            if (cacheFileName != null) {
                same = cacheFileName.equals(currentCacheName);
            }

            if ("com.example.albumapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                if (fromUri != null && fromUri.length() > 0) {
                    // Adding the URI to pendingUris does not raise activeDownloads, and a second
                    // add is harmless because pendingUris is a set; a download begun by download()
                    // is already in it.
                    if (same || cache.containsItem(fromUri)) {

                        final String toPath = intent.getStringExtra("com.example.albumapp.extra.TO_PATH");

                        // setStatus triggers changeListener, which records lastChangeTime and
                        // sends STATUS_CHANGE before this action's own DOWNLOADING broadcast.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        addPendingUri(fromUri);

                        broadcastDownloading(fromUri, toPath);

                    }
                }

            }

            if ("com.example.albumapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                if (fromUri != null && fromUri.length() > 0) {
                    if (same || cache.containsItem(fromUri)) {

                        final String toPath = intent.getStringExtra("com.example.albumapp.extra.TO_PATH");

                        // The cached flag is set before the status, so any listener triggered by
                        // setStatus already finds the item flagged as cached.
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.example.albumapp.extra.AUTOPLAY", false);
                        if (autoplay) {

                            // A PendingIntent that has been cancelled throws CanceledException on
                            // send; it is swallowed, so autoplay is skipped and the completion is
                            // still recorded.
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.albumapp.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }

                        }

                        // dec decides whether this completion releases a unit of activeDownloads.
                        // For a download tagged with another cache it counts only if the URI is
                        // still pending here. For example, a URI queued while cache A was current
                        // and completing after B was selected has same false and isPending true,
                        // so it still decrements. The check must come before the pendingUris
                        // removal below, or it would always fail.
                        boolean dec = true;

                        if (!same) {
                            if (!isPending(fromUri)) {
                                dec = false;
                            }
                        }

                        // The set is dropped to null once empty; isPending treats null as no
                        // pending URIs and addPendingUri recreates it.
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Clamping at zero keeps extra completions (for example, from downloads
                        // not started by download()) from driving the counter negative. Each time
                        // the count returns to zero, saveIfChanged runs and the foreground
                        // notification is removed.
                        if (dec) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }

                    // This block runs whether or not the first block did. A download tagged with
                    // another cache file is forwarded only when the cache name, URI and target
                    // path are all non-empty; a null tag leaves same false but is never forwarded.
                    if (!same) {

                        // The download belongs to another cache; let AudioCacheUpdater record it there.
                        final String toPath = intent.getStringExtra("com.example.albumapp.extra.TO_PATH");

                        if (cacheFileName != null && ! cacheFileName.isEmpty()) {
                            if (fromUri != null && ! fromUri.isEmpty()) {
                                if (toPath != null && ! toPath.isEmpty()) {

                                    Intent updateIntent = new Intent("com.example.albumapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                                    if (intent != null) {
                                        // Copying the original extras first carries fields such as
                                        // AUTOPLAY and AUTOPLAY_INTENT into the update request;
                                        // the puts below add the cache name plus the KEY and PATH
                                        // names the updater reads.
                                        updateIntent.putExtras(intent.getExtras());
                                    }

                                    updateIntent.putExtra("com.example.albumapp.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                                    updateIntent.putExtra("com.example.albumapp.extra.KEY", fromUri);
                                    updateIntent.putExtra("com.example.albumapp.extra.PATH", toPath);

                                    // ContextCompat uses startForegroundService on API 26 and
                                    // later and plain startService on older versions.
                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);

                                }
                            }
                        }

                    }
                }

            }

            // Progress only updates the shared notification and never changes the map.
            if ("com.example.albumapp.FileDownloader.broadcast.PROGRESS".equals(action)) {

                if (fromUri != null && fromUri.length() > 0) {
                    if (same || cache.containsItem(fromUri)) {

                        // Missing extras default to 0, which gives an empty bar with a zero
                        // maximum.
                        long progress = intent.getLongExtra("com.example.albumapp.extra.PROGRESS_BYTES", 0);
                        long size = intent.getLongExtra("com.example.albumapp.extra.TOTAL_BYTES", 0);

                        // Show only the file name of the target path
                        String fn = intent.getStringExtra("com.example.albumapp.extra.TO_PATH");
                        if (fn == null) {
                            fn = "";
                        } else {
                            // Strips the directory part, for example "/sdcard/music/track.mp3"
                            // becomes "track.mp3". A backslash is looked for only when no '/' is
                            // present; a name with neither separator is shown whole.
                            int idx = fn.lastIndexOf('/');
                            if (idx < 0) {
                                idx = fn.lastIndexOf('\\');
                            }
                            if (idx >= 0) {
                                fn = fn.substring(idx + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(fn)
                                .setProgress((int) size, (int) progress, false)
                                .build();
                        // The same id as startForeground is used, so progress replaces the
                        // foreground notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);

                    }
                }

            }

            if ("com.example.albumapp.FileDownloader.broadcast.CANCELLED".equals(action)) {

                if (fromUri != null && fromUri.length() > 0) {
                    // A still-pending URI is accepted here as well, so a cancel for a download
                    // started before a cache switch still releases its count even when the item is
                    // no longer in the active map.
                    if (same || cache.containsItem(fromUri) || isPending(fromUri)) {

                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                        // Same rule as for DOWNLOADED: a download tagged with another cache counts
                        // only if it is still pending here.
                        boolean dec = true;

                        if (!same) {
                            if (!isPending(fromUri)) {
                                dec = false;
                            }
                        }

                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        if (dec) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }
                }

            }

            if ("com.example.albumapp.FileDownloader.broadcast.ERROR".equals(action)) {

                if (fromUri != null && fromUri.length() > 0) {
                    if (same || cache.containsItem(fromUri) || isPending(fromUri)) {

                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                        // A non-empty message travels in the FILE extra of the ERROR broadcast;
                        // otherwise an ERROR with an empty FILE is sent.
                        String errMsg = intent.getStringExtra("com.example.albumapp.extra.ERROR_MESSAGE");
                        if (errMsg != null && errMsg.length() > 0) {
                            broadcastError(errMsg);
                        } else {
                            broadcastError();
                        }

                        // Same counting rule as for DOWNLOADED and CANCELLED, checked before the
                        // URI leaves pendingUris.
                        boolean dec = true;

                        if (!same) {
                            if (!isPending(fromUri)) {
                                dec = false;
                            }
                        }

                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        if (dec) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }
                }

            }

        }

    }

    // A receiver for intents from AudioCacheSaver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Only the result for the name held in savingFileName is acted on; results for any other
         * name are ignored. Each of the three outcomes clears savingFileName, so a later
         * startSaver for that name is not skipped. Each outcome also runs any load recorded in
         * pendingLoadName after the save has finished.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.albumapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.albumapp.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {

                    // lastSaveTime advances only on SAVED, so after a cancelled or failed save
                    // hasUnsavedChanges stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);

                    savingFileName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }

            } else if ("com.example.albumapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.albumapp.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {

                    // A cancelled save is reported with the same CANCELLED action that a cancelled
                    // load uses; the FILENAME extra tells them apart.
                    broadcastCancelled(fileName);

                    savingFileName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }

            } else if ("com.example.albumapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.albumapp.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {

                    // A failed save sends an ERROR broadcast with an empty FILE extra.
                    broadcastError();

                    savingFileName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }

            }
        }

    }

    // A receiver for intents from AudioCacheLoader
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * LOADED has two modes. With MERGE_AND_DELETE, as sent by prefetchCache, a map loaded from
         * another file is combined with the current one, takes its place under currentCacheName,
         * and its file is deleted and marked not found. Without MERGE_AND_DELETE, only a LOADED
         * for the current name is used, and the registered map becomes current through
         * setCurrentCache with merge.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.albumapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.albumapp.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {

                    boolean deleteAndMerge = intent.getBooleanExtra("com.example.albumapp.extra.MERGE_AND_DELETE", false);

                    if (deleteAndMerge) {

                        boolean merged = false;

                        // A prefetch result for the current name is ignored, because the name may
                        // have become current between prefetchCache and this broadcast.
                        if (!fileName.equals(currentCacheName)) {

                            // If no map is registered under the loaded name, nothing is merged,
                            // deleted or broadcast.
                            AudioCacheMap orphan = getCache(fileName);
                            if (orphan != null) {

                                // Rebinding both listeners makes item changes and file removals in
                                // the adopted map reach this service.
                                orphan.fileRemovalListener = removalListener;
                                orphan.statusListener = changeListener;

                                // The current map's items are merged into the loaded one; when
                                // both references are the same object, the merge is skipped.
                                if (orphan != cache) {
                                    if (cache != null) {
                                        orphan.merge(cache);
                                    }
                                }
                                // The adopted map is registered under currentCacheName, and its
                                // entry under the prefetched name is removed below, so afterwards
                                // it is reachable only through the current name.
                                cache = orphan;
                                registerCache(currentCacheName, cache);

                                // The merged cache's file is no longer needed; delete it in the background.
                                File cacheFile = getFileStreamPath(fileName);
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // The delete result is ignored; the name is marked not found
                                    // below whether or not the file could be removed.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                        }
                                    }).execute(cacheFilePath);
                                }

                                // The preference flag makes later prefetchCache calls for this
                                // name return without starting a load.
                                markNotFound(AudioCacheService.this, fileName);

                                if (caches != null) {
                                    caches.remove(fileName);
                                }

                                merged = true;

                            }
                        }

                        if (merged) {

                            // Advancing lastChangeTime marks the combined map as unsaved, so the
                            // next saveIfChanged writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }

                    } else if (fileName.equals(currentCacheName)) {

                        // If the registry now holds a different map under this name, the current
                        // items are merged into it and it becomes current. If it holds the same
                        // object, nothing is merged. If it holds nothing, a fresh map is made and
                        // a new load starts.
                        setCurrentCache(fileName, true);

                        if (fileName.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);

                        // Clearing the name lets loadCache accept another request for the same
                        // file, since it skips a name that is still loading.
                        loadingFileName = "";
                    }

                }

            } else if ("com.example.albumapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.albumapp.extra.FILENAME");

                // Only a cancel for the load tracked in loadingFileName is reported; prefetch
                // loads never set it.
                if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastCancelled(fileName);

                    loadingFileName = "";
                }

            } else if ("com.example.albumapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.albumapp.extra.FILENAME");

                if (intent.getBooleanExtra("com.example.albumapp.extra.MERGE_AND_DELETE", false)) {
                    // Remember the missing cache file so that prefetchCache() skips it next time.
                    markNotFound(AudioCacheService.this, fileName);

                } else if (fileName != null && fileName.equals(loadingFileName)) {

                    // A missing file for the tracked load is reported as an ERROR with an empty
                    // FILE extra.
                    broadcastError();

                    loadingFileName = "";

                }

            } else if ("com.example.albumapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.albumapp.extra.FILENAME");

                // Errors from prefetch loads are dropped silently, and loadingFileName is left
                // untouched because prefetch never set it.
                if (!intent.getBooleanExtra("com.example.albumapp.extra.MERGE_AND_DELETE", false)) {

                    if (fileName != null && fileName.equals(loadingFileName)) {

                        broadcastError();

                        loadingFileName = "";

                    }

                }

            }

        }

    }

    /**
     * A receiver for intents from AudioCacheUpdater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles updater results for downloads that were forwarded because they were tagged with
         * another cache. SAVED fires autoplay and always broadcasts DOWNLOADED. SAVED, CANCELLED
         * and ERROR release the download count only for URIs still pending here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.albumapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                final String uri = intent.getStringExtra("com.example.albumapp.extra.KEY");
                if (uri != null && uri.length() > 0) {

                    final String path = intent.getStringExtra("com.example.albumapp.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.example.albumapp.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.example.albumapp.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A forwarded URI that was not in the active map skipped the
                    // FileDownloaderReceiver's first block, so its pending entry and count survive
                    // until this SAVED releases them. If the URI was in the active map, the count
                    // was already released there; only the DOWNLOADED broadcast is repeated here.
                    if (isPending(uri)) {

                        if (pendingUris != null) {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    } else {
                        broadcastDownloaded(uri, path);
                    }

                }

            } else if ("com.example.albumapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.example.albumapp.extra.KEY");
                if (key != null && key.length() > 0) {

                    // Non-pending keys are ignored, so a count that was already released is not
                    // decremented again.
                    if (isPending(key)) {

                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }

            } else if ("com.example.albumapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.example.albumapp.extra.KEY");
                if (key != null && key.length() > 0) {

                    // Same release rule as for CANCELLED; no error broadcast is sent for a failed
                    // update.
                    if (isPending(key)) {

                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }

            }

        }

    }

    /**
     * Passed as the capacity of every AudioCacheMap created by this service.
     */
    private static final int MAX_CACHE_SIZE = 1024; // 1K items

    /**
     * Static, so registered maps outlive a single service instance within the process; the
     * ConcurrentHashMap is created on first registration.
     */
    private static Map<String, AudioCacheMap> caches; // all loaded caches

    /**
     * An empty or null key is ignored, and a null value removes the entry. This keeps null out of
     * the ConcurrentHashMap, which rejects null keys and values.
     */
    public static void registerCache(String key, AudioCacheMap value) {

        if (key != null && key.length() > 0) {

            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null) {
                if (value != null) {
                    caches.put(key, value);

                } else {
                    caches.remove(key);

                }
            }

        }

    }

    /**
     * Returns null for an empty key, for an unknown key and before anything has been registered.
     */
    public static AudioCacheMap getCache(String key) {

        if (key == null || key.length() <= 0) {
            return null;
        }

        AudioCacheMap cache = null;

        if (caches != null) {
            cache = caches.get(key);

        }

        return cache;
    }

    /**
     * Sets the boolean "notfound_" plus the key in the private "AudioCacheService" preferences,
     * the same key prefetchCache reads; apply writes it asynchronously.
     */
    private static void markNotFound(Context context, String key) {

        if (key == null || key.length() <= 0) {
            return;
        }

        SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + key, true);
                editor.apply();
            }
        }

    }

    // Reports the result of deleting a cached file.
    private AudioCacheMap.FileRemovalListener removalListener = new AudioCacheMap.FileRemovalListener() {

        // Reports file removals started by a map: success sends DELETED, and failure sends ERROR
        // with a formatted message. This field is declared above the cache field, so it is already
        // assigned when the initial map is built with it.
        @Override
        public void onFileRemoved(String key, String fileName, boolean success) {
            if (success) {
                broadcastDeleted(key, fileName);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fileName));
            }
        }

    };

    /**
     * Assigned in onCreate; the PROGRESS handler uses it to update the download notification.
     */
    private NotificationManager notificationManager;

    /**
     * Built once and reused, so setContentText and setProgress calls change this shared builder
     * for every later notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    // The name of the currently active cache
    private String currentCacheName = "";

    // The currently active cache.
    private AudioCacheMap cache = new AudioCacheMap(MAX_CACHE_SIZE, removalListener);

    // The callback listener for changes in the current cache's items.
    private AudioCacheApi.StatusListener statusListener;

    // The last item-changing operation.
    private long lastChangeTime;

    // The last successful save of cache.
    private long lastSaveTime;

    // Names of the cache files currently being saved and loaded.
    private String savingFileName, loadingFileName;

    // The cache name of the pending load
    private String pendingLoadName = "";

    /**
     * Raised only by startForegroundNotification, lowered by the receivers, and clamped at zero.
     */
    private int activeDownloads;

    /**
     * Null whenever no URI is pending; created lazily by addPendingUri.
     */
    private Set<String> pendingUris;

    /**
     * Set in onCreate and cleared in onDestroy; the null checks there prevent registering a
     * receiver twice.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Every map made current gets this listener. Each status change advances lastChangeTime, which
     * drives hasUnsavedChanges, then sends STATUS_CHANGE and passes the change to statusListener
     * when one is set.
     */
    private AudioCacheApi.StatusListener changeListener = new AudioCacheApi.StatusListener() {

        @Override
        public void onStatusChanged(String uri, CacheItem.CacheStatus status) {

            lastChangeTime = System.currentTimeMillis();

            broadcastStateChange(uri, status);

            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }

    };

    /**
     * For example, a change at 1,000 ms and a save at 900 ms give true; a SAVED received at 1,200
     * ms makes it false until the next change.
     */
    private boolean hasUnsavedChanges() {
        // lastChangeTime and lastSaveTime are System.currentTimeMillis() values
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The "audio_cache" channel id matches the channel created in onCreate on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Every call adds one to activeDownloads; repeated startForeground calls with the same id
     * replace the one notification, so concurrent downloads share it.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Does nothing for an empty name or null map, or while a save for the same name is
     * outstanding. Only one save is tracked: starting a save under another name replaces
     * savingFileName, and the receiver then ignores results for the earlier name. The map is
     * registered under the name before the saver starts, and the saver is given only that name.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {

        if (fileName == null || fileName.length() <= 0 || cache == null) {
            return;
        }

        if (fileName.equals(savingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);

        registerCache(fileName, cache);

        intent.putExtra("com.example.albumapp.extra.FILENAME", fileName);

        savingFileName = fileName;

        ContextCompat.startForegroundService(this, intent);

    }

    /**
     * Only one load is tracked at a time; a repeat request for the name already loading is ignored
     * until a loader result clears loadingFileName. The result arrives at
     * AudioCacheLoaderReceiver.
     */
    final void loadCache(String fileName) {

        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        if (fileName.equals(loadingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.albumapp.extra.FILENAME", fileName);

        loadingFileName = fileName;

        startService(intent);

        if (fileName.equals(pendingLoadName)) {
            pendingLoadName = "";
        }

    }

    /**
     * currentCacheName is updated last, after the map reference and its listeners are set, so the
     * name and the active map change together.
     */
    private void setCurrentCache(String name, boolean merge) {

        AudioCacheMap loaded = getCache(name);
        // No map is registered under this name yet. A new map, holding with merge the current
        // items, is made current at once and filled asynchronously by loadCache. When LOADED
        // arrives, this method runs again with merge set, so nothing added in the meantime is lost.
        if (loaded == null) {
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(MAX_CACHE_SIZE, removalListener);
            if (merge && previous != null) {
                cache.merge(previous);
            }
            cache.statusListener = changeListener;

            registerCache(name, cache);

            loadCache(name);
        } else {
            // Both listeners are rebound, so a map registered elsewhere reports its changes and
            // removals to this service.
            loaded.fileRemovalListener = removalListener;
            loaded.statusListener = changeListener;

            // Merging is skipped when the registered map is already the current one, so a map is
            // never merged into itself.
            if (merge && cache != null) {
                if (loaded != cache) {
                    loaded.merge(cache);
                }
            }
            cache = loaded;
        }

        this.currentCacheName = name;
    }

    /**
     * When currentCacheName is empty, startSaver returns at once and nothing is saved.
     */
    private void saveIfChanged() {
        // Saves the current cache only when its items changed since the last save.
        if (hasUnsavedChanges()) {

            startSaver(currentCacheName, cache);

        }
    }

    /**
     * Sends a broadcast that notifies of the successful download of a file.
     *
     * @param uri the url of the downloaded file
     * @param fileName the full path to the file
     */
    final void broadcastDownloaded(String uri, String fileName) {
        // Every broadcast method here sends through LocalBroadcastManager with CATEGORY_DEFAULT,
        // so only receivers in this process that include that category receive it.
        Intent intent = new Intent();
        intent.setAction("com.example.albumapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.albumapp.extra.FROM_URI", uri);
        intent.putExtra("com.example.albumapp.extra.TO_PATH", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports that FileDownloader has begun a transfer for the URI into the given path.
     */
    final void broadcastDownloading(String uri, String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.albumapp.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.albumapp.extra.FROM_URI", uri);
        intent.putExtra("com.example.albumapp.extra.TO_PATH", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both by the map's removal listener and by deleteItem after a successful file delete.
     */
    final void broadcastDeleted(String uri, String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.albumapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.albumapp.extra.FROM_URI", uri);
        intent.putExtra("com.example.albumapp.extra.TO_PATH", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent once the saver confirms the save for the tracked file.
     */
    final void broadcastSaved(String cacheName) {
        Intent intent = new Intent();
        intent.setAction("com.example.albumapp.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.albumapp.extra.FILENAME", cacheName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load is applied, either as a prefetch merge or as a load of the current cache.
     */
    final void broadcastLoaded(String cacheName) {
        Intent intent = new Intent();
        intent.setAction("com.example.albumapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.albumapp.extra.FILENAME", cacheName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads.
     */
    final void broadcastCancelled(String cacheName) {
        Intent intent = new Intent();
        intent.setAction("com.example.albumapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.albumapp.extra.FILENAME", cacheName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcasts come in two shapes: this one and broadcastError() put the text or an empty
     * string in FILE, while broadcastErrorMessage puts the URI in FILE and the text in
     * ERROR_MESSAGE. Receivers of ERROR must allow for both.
     */
    final void broadcastError(String errMsg) {
        Intent intent = new Intent();
        intent.setAction("com.example.albumapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The message is sent in the FILE extra
        intent.putExtra("com.example.albumapp.extra.FILE", errMsg);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.albumapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.albumapp.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum constant name, which CacheStatus.valueOf turns back into the
     * value.
     */
    final void broadcastStateChange(String uri, CacheItem.CacheStatus newState) {
        Intent intent = new Intent();
        intent.setAction("com.example.albumapp.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.albumapp.extra.STATUS", newState.name());
        intent.putExtra("com.example.albumapp.extra.FILE", uri);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when the file is already on disk and overwrite is false.
     */
    final void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.albumapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.albumapp.extra.FROM_URI", uri);
        intent.putExtra("com.example.albumapp.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String errMsg) {
        Intent intent = new Intent();
        intent.setAction("com.example.albumapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.albumapp.extra.ERROR_MESSAGE", errMsg);
        intent.putExtra("com.example.albumapp.extra.FILE", uri);

        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final String getCacheDirectory() {
        // After onDestroy sets cache to null, this and the other getters below return empty
        // defaults.
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    @Override
    public final CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean containsItem(String uri) {
        if (cache != null) {
            return cache.containsItem(uri);
        }
        return false;
    }

    @Override
    public final boolean isFileCached(String uri) {
        if (cache != null) {
            return cache.isFileCached(uri);
        }
        return false;
    }

    @Override
    public final String getFilePath(String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        }
        return "";
    }

    @Override
    public final String getTempPath(String uri) {
        if (cache != null) {
            return cache.getTempPath(uri);
        }
        return "";
    }

    @Override
    public final boolean queueDownload(String fromUri) {
        // Queues without overwrite or autoplay and with no autoplay intent.
        return download(fromUri, false, false, null);
    }

    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {

        // A URI already pending returns true without queuing a second download or raising the
        // count.
        if (isPending(fromUri)) {
            // Already being downloaded
            return true;
        }

        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {

                // The shortcut needs both the cached flag and the file on disk. A flagged item
                // whose file is missing falls through and is downloaded again.
                if (! overwrite && cache.isFileCached(fromUri)) {

                    String fileName = cache.getFilePath(fromUri);

                    File file = new File(fileName);

                    if (file.exists()) {

                        cache.setStatus(fromUri, CacheItem.CacheStatus.READY); // i.e. already downloaded

                        broadcastAlreadyInCache(fromUri, fileName);

                        return true;
                    }

                }

                // When no connection is available, false is returned and the item's status is left
                // unchanged.
                if (ConnectivityUtils.isAvailable()) {

                    cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                    // Ensures the target directory exists; mkdirs returns false when it already
                    // exists, and that result is ignored.
                    File dir = new File(cache.getDirectory());
                    dir.mkdirs();

                    // The file name is assigned before getFilePath is read for TO_PATH below.
                    cache.setFileName(fromUri, cache.createFileName(fromUri));

                    Intent intent = new Intent(this, FileDownloader.class);

                    intent.putExtra("com.example.albumapp.extra.FROM_URI", fromUri);
                    intent.putExtra("com.example.albumapp.extra.TO_PATH", cache.getFilePath(fromUri));
                    intent.putExtra("com.example.albumapp.extra.ACCEPT_HEADER", "audio/*");

                    intent.putExtra("com.example.albumapp.extra.AUTOPLAY", autoPlay);
                    // The tag lets the receivers compute same. After a cache switch the tag no
                    // longer matches, and the completion is forwarded to AudioCacheUpdater.
                    intent.putExtra("com.example.albumapp.extra.AUDIO_CACHE_FILENAME", currentCacheName);

                    intent.putExtra("com.example.albumapp.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoPlayIntent != null) {
                        intent.putExtra("com.example.albumapp.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }

                    // The downloader always receives false; the overwrite parameter only decides
                    // whether the already-cached shortcut above is skipped.
                    intent.putExtra("com.example.albumapp.extra.OVERWRITE", false);

                    // Reject responses that are web pages rather than audio
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.example.albumapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    // Only a download handed to the downloader raises activeDownloads and enters
                    // the foreground.
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    startService(intent);

                    // The URI becomes pending after the downloader has been started, and the
                    // receivers remove it on a terminal result.
                    addPendingUri(fromUri);

                    return true;
                }

            }
        }

        return false;
    }

    /**
     * Returns true for any item flagged as cached, before the asynchronous delete finishes; the
     * outcome arrives later as DELETED or ERROR. If the file is already gone, the flags are reset
     * at once and no DELETED broadcast is sent. Returns false for an empty URI or an item not
     * flagged as cached.
     */
    @Override
    public final boolean deleteItem(final String uri) {

        if (cache != null) {
            if (uri != null && uri.length() > 0) {

                    if (cache.isFileCached(uri)) {

                        final String path = cache.getFilePath(uri);
                        if (path != null && path.length() > 0) {

                            if (new File(path).exists()) {
                                // Capturing the map keeps the callback from acting on whatever map
                                // is current when the delete finishes.
                                final AudioCacheMap deletedFrom = cache;
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleteResult(boolean success) {
                                        if (success) {

                                            // The callback runs after the task completes and acts
                                            // on the map that was current when the delete started.
                                            deletedFrom.setCached(uri, false);
                                            deletedFrom.setStatus(uri, CacheItem.CacheStatus.READY);

                                            broadcastDeleted(uri, path);

                                        } else {

                                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));

                                        }
                                    }
                                }).execute(path);

                            } else {

                                cache.setCached(uri, false);
                                cache.setStatus(uri, CacheItem.CacheStatus.READY);

                            }

                        }

                        return true;
                    }

            }
        }

        return false;
    }

    /**
     * False for a null URI and whenever the set is null.
     */
    final boolean isPending(String uri) {
        if (pendingUris != null) {
            return (uri != null && pendingUris.contains(uri));
        }
        return false;
    }

    private void addPendingUri(String uri) {
        if (pendingUris == null) {
            pendingUris = new ArraySet<String>();
        }
        pendingUris.add(uri);
    }

    /**
     * Always writes the active map, whatever name is given.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Sends a cancel only for items the active map shows as QUEUED or DOWNLOADING; the status is
     * not changed here but when FileDownloader answers with CANCELLED. The cache tag lets the
     * receiver match the answer.
     */
    @Override
    public final void cancelDownload(String uri) {
        if (cache != null) {
            if (uri != null && uri.length() > 0) {

                CacheItem.CacheStatus status = cache.getStatus(uri);

                if ((CacheItem.CacheStatus.QUEUED == status) || (CacheItem.CacheStatus.DOWNLOADING == status)) {

                    Intent intent = new Intent("com.example.albumapp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.example.albumapp.extra.FROM_URI", uri);

                    intent.putExtra("com.example.albumapp.extra.TIMESTAMP", System.currentTimeMillis());

                    intent.putExtra("com.example.albumapp.extra.AUDIO_CACHE_FILENAME", currentCacheName);

                    startService(intent);
                }

            }
        }

    }

    /**
     * The name must be non-null, because length is called on it directly. Names marked not found
     * and the current name are skipped. Otherwise a MERGE_AND_DELETE load starts; its LOADED or
     * FILE_NOT_FOUND is handled by AudioCacheLoaderReceiver, and no loadingFileName is recorded.
     */
    @Override
    public final void prefetchCache(String fileName) {

        if (fileName.length() > 0) {

            boolean notfound = false;

            if (fileName.length() > 0) {

                SharedPreferences sharedPref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPref != null) {
                    notfound = sharedPref.getBoolean("notfound_" + fileName, false);
                }

            }

            if (!notfound) {
                if (!fileName.equals(currentCacheName)) {

                    Intent intent = new Intent(this, AudioCacheLoader.class);

                    intent.putExtra("com.example.albumapp.extra.FILENAME", fileName);
                    intent.putExtra("com.example.albumapp.extra.MERGE_AND_DELETE", true);

                    startService(intent);

                }
            }
        }

    }

    // The item setters below act on the currently selected cache.
    @Override
    public final void setItemProgress(String uri, int progress, CacheItem.CacheStatus status) {
        // Like the other setters, this does nothing when there is no active map.
        if (cache != null) {
            cache.setProgress(uri, progress, status);
        }
    }

    @Override
    public final void setItemSaved(String uri, boolean saved) {
        if (cache != null) {
            cache.setCached(uri, saved);
        }
    }

    @Override
    public final void setItemSize(String uri, int size) {
        if (cache != null) {
            cache.setSize(uri, size);
        }
    }

    @Override
    public final void setItemStatus(String uri, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    /**
     * Example: with "a" current, selectCache("b") registers and saves the map under "a", then
     * switches to "b" without merging. If "b" is not registered, an empty map takes its place and
     * a load of "b" starts. When no name was set yet, the current unsaved items are merged into
     * the first selected cache instead, so items added before any selection are kept.
     */
    @Override
    public final void selectCache(String fileName) {

        if (fileName.length() <= 0) {
            return;
        }

        if (cache != null) {

            if (fileName.equals(currentCacheName)) {
                return;
            }

            if (currentCacheName == null || currentCacheName.length() <= 0) {
                setCurrentCache(fileName, true);
                return;
            }

            registerCache(currentCacheName, cache);

            saveCache(currentCacheName);

        }

        setCurrentCache(fileName, false);

    }

    /**
     * Assigned in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalServiceBinder wrapping this service, through which clients
        // call the AudioCacheApi methods.
        return new LocalServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // On API 26 and later, the low-importance channel is created, without badge, lights or
        // vibration and hidden on the lock screen; notifications on older versions need no
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally provides a map already; it is replaced only when null or
        // the EMPTY sentinel, and in every case gets changeListener.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(MAX_CACHE_SIZE, removalListener);
        }
        cache.statusListener = changeListener;

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.albumapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.albumapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.albumapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.albumapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.albumapp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.albumapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.albumapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.albumapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);

                // savingFileName has no initializer, so it gets an empty starting value here;
                // loadingFileName below does the same.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.albumapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.albumapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.albumapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.albumapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);

                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.albumapp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.albumapp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.albumapp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action and returns START_NOT_STICKY, so the system does not restart the
     * service with a null intent after killing it. START and SET_ITEM only keep the service
     * started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.example.albumapp.AudioCache.action.START")) {
            // Nothing to do for this action.
        } else if (action.equals("com.example.albumapp.AudioCache.action.SAVE_CACHE")) {

            String fileName = intent.getStringExtra("com.example.albumapp.extra.FILENAME");

            // An empty name falls back to the current cache name; if both are empty, startSaver
            // returns without saving.
            if ((fileName == null) || (fileName.length() == 0)) {
                if (currentCacheName != null && currentCacheName.length() > 0) {
                    fileName = currentCacheName;
                }
            }

            // With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is newer than
            // lastSaveTime.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.albumapp.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {

                saveCache(fileName);

            }

        } else if (action.equals("com.example.albumapp.AudioCache.action.LOAD_CACHE")) {

            String fileName = intent.getStringExtra("com.example.albumapp.extra.FILENAME");

            if ((fileName == null) || (fileName.length() == 0)) {
                if (currentCacheName != null && currentCacheName.length() > 0) {
                    fileName = currentCacheName;
                }
            }

            // A load of the current name ends in LOADED, which makes the loaded map current
            // through setCurrentCache with merge.
            loadCache(fileName);

        } else if (action.equals("com.example.albumapp.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        } else if (action.equals("com.example.albumapp.AudioCache.action.DOWNLOAD")) {

            String uri = intent.getStringExtra("com.example.albumapp.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.albumapp.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.albumapp.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.albumapp.extra.AUTOPLAY_INTENT");

            // The boolean result is discarded; the outcome reaches listeners only through
            // broadcasts.
            download(uri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.example.albumapp.AudioCache.action.DELETE")) {

            String uri = intent.getStringExtra("com.example.albumapp.extra.FROM_URI");
            deleteItem(uri);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first, so no result broadcasts arrive during shutdown.
     * savingFileName is cleared before saveIfChanged, so the final save is not skipped as a
     * duplicate, but its result is no longer received. The map stays in the static registry
     * through startSaver, while this instance detaches its listeners and drops the reference.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.fileRemovalListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Returning true makes the system call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

}
