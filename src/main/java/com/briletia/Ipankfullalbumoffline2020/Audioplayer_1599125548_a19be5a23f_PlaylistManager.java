/*
 * Loads, expands and saves a playlist on the service's worker thread, and reports each outcome
 * through local broadcasts while it keeps a progress status in private shared preferences.
 * onHandleIntent dispatches by action: load goes through loadPlaylist, expand rebuilds the current
 * playlist from string-array resources, and save goes through savePlaylist. The loaded or expanded
 * playlist lives in a static field, and expand and save act on whatever it holds, so a load or
 * setCurrentPlaylist must come first. Cancel is handled in onStartCommand on the main thread,
 * which reaches the running store or expander through shared volatile fields. Static helpers read
 * the stored status so other components can check progress.
 */
package com.briletia.Ipankfullalbumoffline2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

public class Audioplayer_1599125548_a19be5a23f_PlaylistManager extends IntentService {
    public Audioplayer_1599125548_a19be5a23f_PlaylistManager() {
        super("Audioplayer_1599125548_a19be5a23f_PlaylistManager");
    }

    /**
     * PREFIX starts every action and broadcast name below; PREFS_NAME names the preferences file
     * that holds the status under KEY_STATUS.
     */
    private static final String PREFIX = "com.example.Ipankfullalbumoffline2020.Audioplayer_1599125548_a19be5a23f.PlaylistManager.";
    private static final String PREFS_NAME = "com.example.Ipankfullalbumoffline2020.Audioplayer_1599125548_a19be5a23f.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.";

    /**
     * Used only when a load intent has no max-age extra: 1000 * 60 * 60 * 24 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE = 1000l * 60 * 60 * 24;  // one day

    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

    static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Carries the status name and the filename, so a receiver can tell STALE, NOT_FOUND and
     * ERROR_LOADING apart.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Always carries the status name; the filename and playlist id are added only when they are
     * non-null.
     */
    static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";

    static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * The four ids name string arrays that the expand action reads and passes together to the
     * expander; a missing extra reads as 0.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Honored only when the expand intent's filename is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String KEY_STATUS = "STATUS";

    /**
     * Set on the main thread by onStartCommand and read on the worker thread. Nothing in this
     * class clears it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Held in fields rather than locals so that onStartCommand and onDestroy, on the main thread,
     * can cancel the task the worker is running.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status; setStatus mirrors each change to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate; every broadcast goes through it, so receivers must register with the same
     * local manager.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist applies it only when the
     * limit is above 0.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599125548_a19be5a23f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // Load regardless of age
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored. The stored string goes through
     * PlaylistStatus.valueOf, which throws IllegalArgumentException for a name that matches no
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(
                    prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Static, so it outlives each service instance; expand and save read it instead of loading
     * again.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Stored before the filename is checked, so isLoadingOrExpanding reports true while
            // the read runs.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to one day; loadIntent always passes 0.
            long maxAge = intent.getLongExtra(
                EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // loadPlaylist returns null on cancel without setting a status, so this branch records
            // CANCELLED_LOADING. It runs before the null test so that a cancel is sent as an error
            // broadcast and not as NOT_LOADED.
            if (cancelled ||
                (store != null && store.isCancelled()) ||
                (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Null here means stale, missing or unreadable, with the reason set by loadPlaylist.
            // For example, a file older than maxAge sends NOT_LOADED with status STALE; an
            // IOException also ends here with ERROR_LOADING.
            if (playlist == null) {
                Intent responseIn = new Intent();
                responseIn.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                responseIn.addCategory(Intent.CATEGORY_DEFAULT);
                responseIn.putExtra(EXTRA_STATUS, status.name());
                responseIn.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(responseIn);
                return;
            }

            if (playlist != null) {
                Intent responseIn = new Intent();
                responseIn.setAction(BROADCAST_PLAYLIST_LOADED);
                responseIn.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast so a receiver that calls getCurrentPlaylist gets the
                // new playlist.
                currentPlaylist = playlist;
                responseIn.putExtra(EXTRA_FILENAME, filename);
                responseIn.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(responseIn);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Currently, this code expects the playlist to already have been loaded.
            Playlist playlist = currentPlaylist;
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            int filesResId =
                intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId =
                intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId =
                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId =
                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename turns saving off. A null filename keeps the extra's value,
            // and savePlaylist then reports ERROR_SAVING for it.
            boolean saveWhenFinished =
                (!"".equals(filename) ?
                 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
                 false);

            // The expander variable is not local because there needs to be
            // a way to cancel the expander, and that can only be done if the
            // expander's reference is available to the class, which means that
            // the expander variable must be accessible by another thread that
            // can run while the expander is expanding.

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                playlist = null;
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    // Assigned to the field before expand runs so a cancel that arrives during
                    // expansion can reach it.
                    expander = new Playlist.PlaylistExpander(
                        playlist.id,
                        playlist.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // These fields are not constructor arguments, so they are copied over for
                        // the expanded playlist to keep them.
                        expander.description = playlist.description;
                        expander.imageUri = playlist.imageUri;
                        expander.author = playlist.author;
                        expander.link = playlist.link;

                        // The result of the expansion replaces the loaded playlist; a null result
                        // is reported below as ERROR_EXPANDING.
                        playlist =
                            expander.expand(
                                files,
                                titles,
                                descriptions,
                                trackTypes).getPlaylist();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            }

            // Tested before the null check, so a cancelled expansion is reported as
            // CANCELLED_EXPANDING and not as ERROR_EXPANDING.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the playlist before the EXPANDED broadcast is sent.
                AudioService.onPlaylistExpanded(playlist);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                Intent responseIn = new Intent();
                responseIn.setAction(BROADCAST_PLAYLIST_EXPANDED);
                responseIn.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                responseIn.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(responseIn);
            }

            // Save playlist if it's supposed to be saved after expanding
            if (saveWhenFinished) {
                // The status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING, each
                // with its own broadcast.
                savePlaylist(playlist, filename);
            }
        } else if (ACTION_SAVE.equals(action)){
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; a null playlist or a null or empty filename
            // gives an ERROR_SAVING broadcast.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)){
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any store or expander still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running store is cancelled unless the status is SAVING, so a write in
        // progress is left to finish.
        if (status != PlaylistStatus.SAVING &&
            store != null &&
            (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistStore.TaskState.CANCELLED;
        }

        if (expander != null &&
            (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns null when the read is cancelled or fails, or when the file is stale, missing or
     * unreadable. Each case except cancel stores its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Each load gets a new store, put in the field so a cancel can reach it; it replaces any
        // earlier store.
        store = new Playlist.PlaylistStore();
        if (store == null) {
            return playlist;
        }

        try {
            // Taken before the read, so time spent reading does not count toward the age.
            long now = System.currentTimeMillis();
            store.read(this, filename);
            if (store.isCancelled() || store.hasFailed()) {
                if (store.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // Example: with a timestamp 90,000,000 ms before now and a 86,400,000 ms limit, the
            // result is STALE. A negative age, meaning a timestamp in the future, is also STALE.
            long age = now - store.timestamp;
            if (maxAgeMilliseconds > 0 &&
                (age < 0 || age > maxAgeMilliseconds)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // FRESH is stored, and AudioService is told, only after the read and the age check
            // pass.
            playlist = store.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (java.io.FileNotFoundException fnfx) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (java.io.IOException iox) {
            iox.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
            filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field with a store built from the playlist; onDestroy skips cancelling it
        // while the status is SAVING.
        store = new Playlist.PlaylistStore(playlist);
        if (store == null) {
            return;
        }

        try {
            store.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
        } catch (java.io.IOException iox) {
            iox.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * Carries only the filename, which savePlaylist has already checked is non-empty.
     */
    private void broadcastSaved(String filename) {
        Intent responseIn = new Intent();
        responseIn.setAction(BROADCAST_PLAYLIST_SAVED);
        responseIn.addCategory(Intent.CATEGORY_DEFAULT);
        responseIn.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(responseIn);
    }

    /**
     * Reads the status field when the broadcast is sent, so each caller sets the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent responseIn = new Intent();
        responseIn.setAction(BROADCAST_ERROR);
        responseIn.addCategory(Intent.CATEGORY_DEFAULT);
        responseIn.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            responseIn.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            responseIn.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(responseIn);
    }

    /**
     * Both the field and preferences are updated; the field feeds broadcasts, and preferences feed
     * the static readers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(KEY_STATUS, newStatus);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus in another component sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the stored status, not the service's field, so they work from any
     * context; the last value stays after the service stops, such as EXPANDED until the next
     * action.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
}
