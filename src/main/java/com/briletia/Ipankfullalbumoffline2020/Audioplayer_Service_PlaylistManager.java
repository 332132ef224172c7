/*
 * Background service that loads a playlist from a file, expands the current playlist from four
 * string-array resources, or saves it, one intent at a time. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so other components can poll it through
 * readStatus and the isLoading, isExpanding and isSaving helpers. Results go out as local
 * broadcasts carrying the file name, playlist id or status as extras. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which later EXPAND and SAVE intents read, so
 * EXPAND and SAVE need a successful LOAD or EXPAND before them. A CANCEL intent, seen in
 * onStartCommand, stops the running store or expander and then the service.
 */
package com.briletia.Ipankfullalbumoffline2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * onHandleIntent runs on the IntentService worker thread while onStartCommand and onDestroy run on
 * the main thread, so the fields both sides touch are volatile.
 */
public class Audioplayer_Service_PlaylistManager extends IntentService {
    private static final String ACTION_EXPAND = "com.exampledev.Ipankfullalbumoffline2020.Audioplayer_1599125296_d0cdcd3395.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.exampledev.Ipankfullalbumoffline2020.Audioplayer_1599125296_d0cdcd3395.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.exampledev.Ipankfullalbumoffline2020.Audioplayer_1599125296_d0cdcd3395.PlaylistManager.action.SAVE";
    /**
     * Static, so it outlives each service instance within the process; only a successful load, a
     * successful expand or setCurrentPlaylist replaces it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent and never cleared, so once set every later EXPAND in the same
     * instance ends as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Holds the running task so that onStartCommand and onDestroy can cancel it from the main
     * thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStore store;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast
     * report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_Service_PlaylistManager() {
        super("Audioplayer_1599125296_d0cdcd3395_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.exampledev.Ipankfullalbumoffline2020.Audioplayer_1599125296_d0cdcd3395.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status rather than the field, so it works from any context without a
        // running service.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        // EXPANDING counts as loading as well as saving, so both helpers report true while an
        // expand is in progress.
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads fileName through a fresh store and turns it into a playlist only when the read was
     * neither cancelled nor failed and the stored timestamp passes the age check.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.store = new Playlist.PlaylistStore();
        if (this.store == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // Taken before the read, so the time spent reading is not added to the playlist's age.
            long now = System.currentTimeMillis();
            this.store.read(this, fileName);
            if (!this.store.isCancelled() && !this.store.hasFailed()) {
                // Example: with maxAgeMillis at one day (86,400,000) and a timestamp two days old,
                // age is 172,800,000, above the limit, so the status becomes STALE and null is
                // returned; a maxAgeMillis of 0 or less skips the check.
                long age = now - this.store.timestamp;
                // A positive maximum age rejects playlists that are too old or dated in the future
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = this.store.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Called only for a playlist that passed the age check, right after the status
                    // becomes FRESH.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (this.store.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Null when the playlist is stale, missing, unreadable, or the store was cancelled or
        // failed. In the cancelled case the status is left as the caller set it.
        return playlist;
    }

    /**
     * Writes playlist to fileName and reports the outcome through the status and a PLAYLIST_SAVED
     * or ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty file name or a null playlist fails at once; broadcastError then leaves
        // out the FILENAME extra when the name is null.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // SAVING is set before the write, and onDestroy checks it so a store that is being written
        // is not cancelled.
        setStatus(PlaylistStatus.SAVING);
        this.store = new Playlist.PlaylistStore(playlist);
        if (this.store == null) {
            return;
        }
        try {
            this.store.write(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates the field first and then persists it, so broadcasts and readers in other components
     * see the same value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus("STATUS", this.status);
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.exampledev.Ipankfullalbumoffline2020.Audioplayer_1599125296_d0cdcd3395.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // Any stored text that is not a PlaylistStatus name makes valueOf throw
            // IllegalArgumentException.
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.Ipankfullalbumoffline2020.Audioplayer_1599125296_d0cdcd3395.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the status is stored before the broadcast that follows it is
     * sent.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.exampledev.Ipankfullalbumoffline2020.Audioplayer_1599125296_d0cdcd3395.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the failing status before calling; fileName
     * and playlistId are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.Ipankfullalbumoffline2020.Audioplayer_1599125296_d0cdcd3395.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.exampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.exampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every broadcast method uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        Playlist.PlaylistStore playlistStore;
        // A store that is pending or running is cancelled only when the status is not SAVING, so a
        // save in progress can finish; a pending or running expander is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING && (playlistStore = this.store) != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistStore.TaskState.CANCELLED;
        }
        Playlist.PlaylistExpander playlistExpander = this.expander;
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the action; a null intent or an unknown action, such as a queued CANCEL, does
     * nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.exampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME");
                // Without the extra, playlists older than one day are rejected as stale;
                // createLoadIntent passes 0, which accepts any age.
                long maxAgeMillis = intent.getLongExtra("com.exampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked after the read, so even a playlist that was read is
                // dropped and reported as CANCELLED_LOADING when the flag, the store or the
                // expander is cancelled.
                if (this.cancelled || ((this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (loaded != null) {
                    if (loaded != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.exampledev.Ipankfullalbumoffline2020.Audioplayer_1599125296_d0cdcd3395.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast is sent, so receivers can
                        // fetch it at once through getCurrentPlaylist; the status is already FRESH
                        // from loadPlaylist.
                        currentPlaylist = loaded;
                        loadedIntent.putExtra("com.exampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.exampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                }
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.exampledev.Ipankfullalbumoffline2020.Audioplayer_1599125296_d0cdcd3395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND or ERROR_LOADING as left by loadPlaylist, or
                // LOADING when the store was cancelled after a successful read, which lets
                // receivers tell the cases apart.
                notLoadedIntent.putExtra("com.exampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.exampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                // Expanding needs a playlist already loaded or expanded in this process.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // All four ids must name existing string-array resources, since each goes straight
                // to getStringArray; 0 is their default.
                int filesResId = intent.getIntExtra("com.exampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.exampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.exampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.exampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.exampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME");
                // Saving is requested only when the file name is not empty; a missing name passes
                // this test and then makes savePlaylist report ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) ? intent.getBooleanExtra("com.exampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
                Playlist expanded = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        Playlist.PlaylistExpander playlistExpander = this.expander;
                        if (playlistExpander != null) {
                            // The expander starts from the current playlist's id, name and
                            // metadata, so the expanded playlist keeps them.
                            playlistExpander.description = playlist.description;
                            playlistExpander.source = playlist.source;
                            playlistExpander.author = playlist.author;
                            playlistExpander.imageUri = playlist.imageUri;
                            expanded = playlistExpander.expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).getPlaylist();
                        }
                    }
                }
                // A null expander means the resources were unavailable; expanded is then null and
                // the result is ERROR_EXPANDING instead of a cancellation.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Order on success: status EXPANDED, AudioService is told, currentPlaylist
                        // is replaced and PLAYLIST_EXPANDED is broadcast, and only then the
                        // optional save moves the status on to SAVING and SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.exampledev.Ipankfullalbumoffline2020.Audioplayer_1599125296_d0cdcd3395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            expandedIntent.putExtra("com.exampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, fileName);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; when it is null the save fails with
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.exampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL reach a load or
     * expand that is running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.exampledev.Ipankfullalbumoffline2020.Audioplayer_1599125296_d0cdcd3395.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            Playlist.PlaylistStore playlistStore = this.store;
            if (playlistStore != null) {
                // A store is cancelled even during a save, unlike in onDestroy.
                playlistStore.state = Playlist.PlaylistStore.TaskState.CANCELLED;
            }
            Playlist.PlaylistExpander playlistExpander = this.expander;
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still handed to the superclass, which queues it like any other
        // intent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds a LOAD intent for fileName with a maximum age of 0, so loadPlaylist accepts the
     * stored playlist whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_Service_PlaylistManager.class);
        intent.putExtra("com.exampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.exampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
}
