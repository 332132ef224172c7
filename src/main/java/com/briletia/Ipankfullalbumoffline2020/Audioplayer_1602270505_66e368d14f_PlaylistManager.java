/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. A LOAD reads a stored playlist and makes it
 * the static current playlist. An EXPAND builds a new playlist from the current one using four
 * string-array resources, and may then save it. A SAVE writes the current playlist. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static query methods can report progress from any context; CANCEL is acted on in onStartCommand
 * on the main thread.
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

public class Audioplayer_1602270505_66e368d14f_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by the static callers in the process. It is assigned only by
     * setCurrentPlaylist, a successful LOAD or a successful EXPAND, and it is the playlist that
     * EXPAND and SAVE work on.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by a CANCEL in onStartCommand and read on the worker thread,
     * hence volatile. It is never reset, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelRequested;
    /**
     * Holds the expander now in use, so the main thread can cancel it from onStartCommand or
     * onDestroy while the worker thread runs it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the persisted STATUS. broadcastError and the not-loaded broadcast copy it into their
     * STATUS extra, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save, so it always refers to the latest store task, which CANCEL
     * and onDestroy can mark cancelled.
     */
    private volatile Playlist.PlaylistStore playlistStore;

    public Audioplayer_1602270505_66e368d14f_PlaylistManager() {
        super("Audioplayer_1602270505_66e368d14f_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD request for this service. The max age of 0 turns off the staleness
     * check in loadPlaylist, whereas an intent without that extra gets a one-day limit in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.briletia.Ipankfullalbumoffline2020.Audioplayer_1602270505_66e368d14f.PlaylistManager.action.LOAD", null, context, Audioplayer_1602270505_66e368d14f_PlaylistManager.class);
        intent.putExtra("com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the stored playlist, or null with the reason left in the status: STALE, NOT_FOUND or
     * ERROR_LOADING. A store that is cancelled without failing returns null and sets no status
     * here; the cancellation check in onHandleIntent reports it instead.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        this.playlistStore = new Playlist.PlaylistStore();
        if (this.playlistStore != null) {
            try {
                // The time is taken before the read, so the age is measured from the start of the
                // request.
                long timestampNow = System.currentTimeMillis();
                this.playlistStore.read(this, filename);
                if (!this.playlistStore.hasFailed() && !this.playlistStore.isCancelled()) {
                    long playlistAge = timestampNow - this.playlistStore.timestamp;
                    // With maxAgeMillis 86,400,000, a store stamped 172,800,000 ms earlier is
                    // STALE. A timestamp in the future gives a negative age and is STALE as well.
                    // With 0, any age is accepted.
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = this.playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // as the current playlist and broadcasts it.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (this.playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads what setStatus persisted, so it needs no running service instance, and gives UNKNOWN
     * when nothing is stored yet. persistStatus writes only enum names, so valueOf receives a name
     * it knows.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.briletia.Ipankfullalbumoffline2020.Audioplayer_1602270505_66e368d14f.PlaylistManager", Context.MODE_PRIVATE);
        return (preferences == null || !preferences.contains("STATUS")) ? defaultStatus : PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return "com.briletia.Ipankfullalbumoffline2020.Audioplayer_1602270505_66e368d14f.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an
     * ERROR broadcast; success ends in SAVED and PLAYLIST_SAVED. The status is SAVING during the
     * write, which keeps onDestroy from cancelling the store.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.playlistStore = new Playlist.PlaylistStore(playlist);
        if (this.playlistStore != null) {
            try {
                this.playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field first and then commits it, so later broadcasts and getStatus callers both
     * see the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        persistStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.briletia.Ipankfullalbumoffline2020.Audioplayer_1602270505_66e368d14f.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the value is stored before the worker thread moves on to its
     * next step.
     */
    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences("com.briletia.Ipankfullalbumoffline2020.Audioplayer_1602270505_66e368d14f.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so every caller sets the status just before
     * calling. FILENAME and PLAYLIST_ID are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.briletia.Ipankfullalbumoffline2020.Audioplayer_1602270505_66e368d14f.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * An expand counts as loading, so callers that wait on isLoading also wait out an EXPAND.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, before any intent is handled, so every broadcast from the worker thread
        // reaches receivers inside this process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // This is skipped while SAVING, so stopping the service does not cancel a save in
        // progress. Otherwise a pending or running store is marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isRunning() || this.playlistStore.isPending())) {
            this.playlistStore.state = Playlist.PlaylistStore.TaskState.CANCELLED;
        }
        // The expander is cancelled whatever the status, unlike the store above.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.briletia.Ipankfullalbumoffline2020.Audioplayer_1602270505_66e368d14f.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so even an invalid request
                // passes through it.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is missing; createLoadIntent always supplies
                // 0.
                long maxAgeMillis = intent.getLongExtra("com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // The expander field survives from an earlier EXPAND in this instance, so a
                    // cancelled expand also makes this load report CANCELLED_LOADING, as does a
                    // cancelled store.
                    if (this.cancelRequested || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.briletia.Ipankfullalbumoffline2020.Audioplayer_1602270505_66e368d14f.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist changes only when the load was neither cancelled
                            // nor failed.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra("com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME", filename);
                            // Receivers get only the filename and id; the playlist itself is read
                            // through getCurrentPlaylist.
                            loadedIntent.putExtra("com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // STATUS tells the cases apart: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.briletia.Ipankfullalbumoffline2020.Audioplayer_1602270505_66e368d14f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ("com.briletia.Ipankfullalbumoffline2020.Audioplayer_1602270505_66e368d14f.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so every later step uses the same playlist even if setCurrentPlaylist
                // is called from another thread in the meantime.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when it is missing. The four arrays are read
                    // together and passed to the expander in this order.
                    int filesResId = intent.getIntExtra("com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME");
                    // The empty-string test lets a null filename through, and savePlaylist then
                    // reports ERROR_SAVING for it.
                    boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra("com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (this.cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field before expanding, so a CANCEL on the main thread
                            // can call cancel on it while expand runs.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.name = playlist.name;
                                this.expander.description = playlist.description;
                                this.expander.artist = playlist.artist;
                                this.expander.trackType = playlist.trackType;
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    // A cancelled expander overrides any result. A null result gives
                    // ERROR_EXPANDING only when no cancel was requested; otherwise nothing further
                    // is sent.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first. Then the shared playlist is replaced and
                        // PLAYLIST_EXPANDED is sent, and last the optional save moves the status
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.briletia.Ipankfullalbumoffline2020.Audioplayer_1602270505_66e368d14f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!this.cancelRequested) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.briletia.Ipankfullalbumoffline2020.Audioplayer_1602270505_66e368d14f.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or filename.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME"));
            } else {
                "com.briletia.Ipankfullalbumoffline2020.Audioplayer_1602270505_66e368d14f.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches the store or
        // expander while the worker thread is still busy with an earlier request.
        if (intent != null && "com.briletia.Ipankfullalbumoffline2020.Audioplayer_1602270505_66e368d14f.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelRequested = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistStore.TaskState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // super still queues the CANCEL intent, and onHandleIntent takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
