/*
 * Exercises AudioCacheService's download, cancel, delete, save, load, merge and eviction jobs
 * through the AudioCacheApi that the launched activity holds, with AppHost standing in for the
 * device and a local HTTP server for the network. Each test starts from a launched activity and an
 * emptied broadcast list, then drives the app with host.until until the broadcasts or the cache's
 * state show the step done. Results are read from the broadcast actions, the cache's items, the
 * files on disk and the service's foreground state.
 */
package com.briletia.Ipankfullalbumoffline2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * AudioCacheService's jobs, through the service as AudioplayerActivity binds and starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the cache's broadcast actions; actions() keeps only the part after the last dot,
     * so these read as DOWNLOADING, SAVED and so on.
     */
    private static final String CACHE = "com.example.albumapp.AudioCache.broadcast.";

    private final AppHost host = new AppHost();
    /**
     * Must follow host: AppHost's constructor resets LocalBroadcastManager's instance, and the
     * receiver has to be registered on the one the app then uses. The FileDownloader actions come
     * in as CANCELLED and ERROR too.
     */
    private final List<Intent> broadcasts = host.record(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED",
            CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR", CACHE + "DELETED", CACHE + "SAVED", CACHE + "LOADED",
            "com.example.albumapp.FileDownloader.broadcast.CANCELLED", "com.example.albumapp.FileDownloader.broadcast.ERROR");
    private HttpServer server;
    private AudioplayerActivity activity;
    private AudioCacheApi cache;
    private AudioCacheService service;

    @Before
    public void launch() throws Exception {
        // A new server per test, on a free port; stopServer ends it.
        server = AppHost.serve();
        activity = host.launch();
        cache = activity.cacheApi;
        service = host.service(AudioCacheService.class);
        // The first start finds no cache file yet, and says so.
        host.until(() -> actions().equals("ERROR"));
        broadcasts.clear();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Broadcasts ending in .DOWNLOADING and then .DOWNLOADED give "DOWNLOADING DOWNLOADED", which
     * the tests compare with equals, startsWith or contains.
     */
    private String actions() {
        StringBuilder actions = new StringBuilder();
        for (Intent intent : broadcasts) {
            actions.append(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)).append(' ');
        }
        return actions.toString().trim();
    }

    private String download(String path) {
        final String uri = AppHost.address(server, path);
        // True means the cache took the request; after goOffline the same call returns false.
        assertTrue(cache.download(uri, false, false, null));
        return uri;
    }

    private void goOffline() {
        // getActiveNetworkInfo then gives null, which ConnectivityUtils.isAvailable reads as no
        // network.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void downloadKeepsTheTrackAndTheSameTrackAgainIsAlreadyInCache() {
        final String uri = download("/slow.mp3");
        final NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for a progress notification with a value above zero, seen while /slow.mp3 is still
        // trickling in.
        host.until(() -> {
            Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return progress != null && progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        host.until(() -> cache.isFileCached(uri));
        assertTrue(actions().startsWith("DOWNLOADING DOWNLOADED"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(uri).status);
        // /slow.mp3 sends 100 blocks of 1024 bytes: 102400.
        assertEquals(102400, new File(cache.getFilePath(uri)).length());
        assertTrue(shadowOf(service).isForegroundStopped());

        broadcasts.clear();
        // The same address a second time must not download again.
        download("/slow.mp3");
        host.until(() -> actions().contains("ALREADY_IN_CACHE"));
        assertFalse(actions().contains("DOWNLOADING"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aWebPageIsRefusedAndOfflineNothingStarts() {
        // /page answers text/html, which the cache is expected to refuse, leaving no file behind.
        final String uri = download("/page");
        host.until(() -> cache.getItem(uri).status == CacheItem.CacheStatus.ERROR);
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertTrue(actions().contains("ERROR"));
        assertTrue(shadowOf(service).isForegroundStopped());

        goOffline();
        // With no network the request is turned down at once, and the service does not enter the
        // foreground.
        assertFalse(cache.download(AppHost.address(server, "/track.mp3"), false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancellingTheRunningDownloadLetsTheNextFinish() {
        final String slow = download("/slow.mp3");
        // Queued behind the slow one; cancelling the slow one must let this one run and finish,
        // not fail.
        final String next = download("/track.mp3");
        host.until(() -> cache.getItem(slow).status == CacheItem.CacheStatus.DOWNLOADING);
        cache.cancelDownload(slow);
        host.until(() -> cache.isFileCached(next));
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(slow).status);
        // The cancel shows up as FileDownloader's CANCELLED between the two downloads.
        assertTrue(actions().startsWith("DOWNLOADING CANCELLED DOWNLOADING DOWNLOADED"));
        assertFalse(actions().contains("ERROR"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileEvenOffline() {
        final String uri = download("/track.mp3");
        host.until(() -> cache.isFileCached(uri));
        final String path = cache.getFilePath(uri);
        goOffline();
        // Deleting needs no network, so it is done while offline.
        assertTrue(cache.deleteItem(uri));
        host.until(() -> actions().contains("DELETED"));
        assertFalse(cache.isFileCached(uri));
        assertFalse(new File(path).exists());
    }

    @Test
    public void aSavedCacheIsLoadedByTheNextProcess() {
        final String uri = download("/track.mp3");
        // The download's own save first, then the one asked for.
        host.until(() -> actions().endsWith("DOWNLOADED SAVED"));
        host.deliver(new Intent("com.example.albumapp.AudioCache.action.SAVE_CACHE", null, activity, AudioCacheService.class)
                .putExtra("com.example.albumapp.extra.FILENAME", AudioplayerActivity.CACHE_FILE));
        host.until(() -> actions().endsWith("SAVED SAVED"));

        // A new AppHost clears the static caches as a new process would, so the item can come only
        // from the file just saved.
        final AudioplayerActivity next = new AppHost().launch();
        host.until(() -> next.cacheApi.isFileCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, next.cacheApi.getItem(uri).status);
    }

    @Test
    public void prefetchMergesAnOlderCacheAndDeletesItsFile() throws Exception {
        // An older cache with one item, written to its own file for prefetchCache to take in.
        AudioCacheMap older = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        older.setStatus("https://example.com/older.mp3", CacheItem.CacheStatus.ERROR);
        older.write(activity, "older_cache");
        cache.prefetchCache("older_cache");
        host.until(() -> actions().contains("LOADED"));
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem("https://example.com/older.mp3").status);
        // The merged file is deleted after LOADED, so this waits for that as well.
        host.until(() -> !activity.getFileStreamPath("older_cache").exists());
    }

    @Test
    public void aDownloadFinishedForAnotherCacheIsRecordedThere() throws Exception {
        final String uri = download("/track.mp3");
        // Switches while the download runs, so its result belongs to the cache it started in.
        cache.selectCache("other_cache");
        // Recorded by the updater, and the switch's own save of the first cache done.
        host.until(() -> actions().contains("DOWNLOADED") && actions().contains("SAVED"));
        host.until(() -> shadowOf(service).isForegroundStopped());
        assertFalse(cache.containsItem(uri));
        // Read straight from the first cache's file: the item is cached there, though the selected
        // cache lacks it.
        AudioCacheMap recorded = AudioCacheMap.read(activity, AudioplayerActivity.CACHE_FILE);
        assertTrue(recorded.isFileCached(uri));
        assertTrue(new File(recorded.getFilePath(uri)).exists());
    }

    @Test
    public void anErrorForAnotherCacheEndsTheForeground() {
        download("/page");
        cache.selectCache("other_cache");
        host.until(() -> actions().contains("ERROR"));
        // An error for the cache that is no longer selected still ends the foreground.
        host.until(() -> shadowOf(service).isForegroundStopped());
    }

    @Test
    public void pastItsCapacityTheEldestItemAndItsFileGo() {
        final String eldest = download("/track.mp3");
        host.until(() -> cache.isFileCached(eldest));
        final String path = cache.getFilePath(eldest);
        // The eldest plus defaultCapacity new items is one more than the capacity, so the eldest
        // is evicted.
        for (int i = 0; i < AudioCacheService.defaultCapacity(); i++) {
            cache.setItemStatus("https://example.com/" + i + ".mp3", CacheItem.CacheStatus.READY);
        }
        // Checked as soon as setItemStatus returns: the item and its file are gone already, while
        // the DELETED broadcast comes on a later pass of until.
        assertFalse(cache.containsItem(eldest));
        assertFalse(new File(path).exists());
        host.until(() -> actions().contains("DELETED"));
    }

    @Test
    public void itemsSetBeforeTheFirstSelectionAreKept() throws Exception {
        // A host never launched, so its service has had no cache selected yet.
        AudioCacheService fresh = new AppHost().service(AudioCacheService.class);
        fresh.setItemStatus("https://example.com/early.mp3", CacheItem.CacheStatus.QUEUED);
        fresh.selectCache("first_cache");
        assertTrue(fresh.containsItem("https://example.com/early.mp3"));
    }

    @Test
    public void theDownloaderOnItsOwnNamesAFileInAFolderAndRefusesMissingExtras() {
        final List<Intent> answers = host.record("com.example.albumapp.FileDownloader.broadcast.PROGRESS",
                "com.example.albumapp.FileDownloader.broadcast.DOWNLOADED", "com.example.albumapp.FileDownloader.broadcast.ERROR");
        File folder = activity.getCacheDir();
        String uri = AppHost.address(server, "/track.mp3");
        // TO_PATH names a folder, so the file is named after the address's last segment:
        // track.mp3.
        host.deliver(new Intent(activity, FileDownloader.class).putExtra("com.example.albumapp.extra.FROM_URI", uri)
                .putExtra("com.example.albumapp.extra.TO_PATH", folder.getAbsolutePath()));
        // Waiting for more than one answer makes sure a PROGRESS came before the DOWNLOADED.
        host.until(() -> answers.size() > 1 && answers.get(answers.size() - 1).getAction().endsWith("DOWNLOADED"));
        assertTrue(answers.get(0).getAction().endsWith("PROGRESS"));
        File file = new File(folder, "track.mp3");
        assertEquals(file.getAbsolutePath(), answers.get(answers.size() - 1).getStringExtra("com.example.albumapp.extra.TO_PATH"));
        // /track.mp3 sends 64 blocks of 1024 bytes: 65536.
        assertEquals(65536, file.length());

        answers.clear();
        // FROM_URI without TO_PATH is refused with the invalid-parameters message.
        host.deliver(new Intent(activity, FileDownloader.class).putExtra("com.example.albumapp.extra.FROM_URI", uri));
        host.until(() -> !answers.isEmpty());
        assertEquals(activity.getString(R.string.error_invalid_parameters),
                answers.get(0).getStringExtra("com.example.albumapp.extra.ERROR_MESSAGE"));

        // A request with no extras at all is answered the same way.
        answers.clear();
        host.deliver(new Intent(activity, FileDownloader.class));
        host.until(() -> !answers.isEmpty());
        assertEquals(activity.getString(R.string.error_invalid_parameters),
                answers.get(0).getStringExtra("com.example.albumapp.extra.ERROR_MESSAGE"));
    }
}
