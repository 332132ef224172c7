/*
 * Loads, expands and saves playlists on a worker thread and reports each outcome as an in-process
 * broadcast. Each queued intent reaches onHandleIntent, which dispatches on its action: load reads
 * a stored file through a PlaylistStore and checks its age, expand fills the shared static current
 * playlist from four string-array resources through a PlaylistExpander, and save writes the
 * current playlist back out. Every status change goes through setStatus, which keeps the volatile
 * field and a private SharedPreferences entry in step, so the static isLoadingOrExpanding-style
 * helpers can read progress from other components. Cancel is caught in onStartCommand on the main
 * thread; it flags the active store and expander, and the worker checks those flags once its step
 * returns.
 */
package com.briletia.Ipankfullalbumoffline2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1601976244_99a1051ff5_PlaylistManager extends IntentService {


    /**
     * Intents must carry exactly these action strings; ACTION_CANCEL is acted on in
     * onStartCommand, not in onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.example.Ipankfullalbumoffline2020.Audioplayer_1601976244_99a1051ff5.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.Ipankfullalbumoffline2020.Audioplayer_1601976244_99a1051ff5.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.Ipankfullalbumoffline2020.Audioplayer_1601976244_99a1051ff5.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.Ipankfullalbumoffline2020.Audioplayer_1601976244_99a1051ff5.PlaylistManager.action.CANCEL";

    /**
     * Keys for intent and broadcast extras; the four resource-id extras read as 0 when an intent
     * leaves them out.
     */
    private static final String EXTRA_FILES_RES_ID = "com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.STATUS";


    /**
     * 86,400,000 ms, the maximum age used when a load intent has no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000L;

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String BROADCAST_ACTION_LOADED =
            "com.example.Ipankfullalbumoffline2020.Audioplayer_1601976244_99a1051ff5.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_NOT_LOADED =
            "com.example.Ipankfullalbumoffline2020.Audioplayer_1601976244_99a1051ff5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_SAVED =
            "com.example.Ipankfullalbumoffline2020.Audioplayer_1601976244_99a1051ff5.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_EXPANDED =
            "com.example.Ipankfullalbumoffline2020.Audioplayer_1601976244_99a1051ff5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_ERROR =
            "com.example.Ipankfullalbumoffline2020.Audioplayer_1601976244_99a1051ff5.PlaylistManager.broadcast.ERROR";

    /**
     * Set in onCreate; every broadcast path uses it, so none can run before onCreate.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * setStatus keeps it equal to the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load, save and expand; volatile so onStartCommand on the main thread
     * reaches the instance the worker is using right now.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, never cleared, so load and expand requests this instance handles
     * afterwards take their cancelled branches.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives single service instances: a successful load or expand replaces it,
     * expand starts from it, save writes it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1601976244_99a1051ff5_PlaylistManager() {
        super("Audioplayer_1601976244_99a1051ff5_PlaylistManager");
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time, so load, expand and
     * save never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                // Retrieve filename of the saved playlist
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Retrieve validity window for the saved playlist
                final long maxPlaylistAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                // Load and rebuild playlist
                final Playlist playlist;
                // A null filename gives an error broadcast with no filename extra, since
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Returns a playlist only when the file was read and judged fresh; in every other
                // case the status is already set and null comes back.
                playlist = this.loadPlaylist(filename, maxPlaylistAgeMillis);
                // Let the client know result (only valid if not cancelled)
                if (cancelled || (store!= null && store.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // Checked before the result, so a cancel wins even when the read finished with
                    // a playlist.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }else if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (playlist != null) {
                        // Publishing it lets a later EXPAND or SAVE request work on this playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }else{
                    // The status name lets receivers tell a stale file from NOT_FOUND or
                    // ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Retrieve a partial playlist
                Playlist playlistPartial = currentPlaylist;
                if (playlistPartial != null) {
                    String partialPlaylistId = playlistPartial.id;
                    Playlist playlist = null;
                    // Retrieve resource ids
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean savePlaylist = false;
                    // A null filename passes this test, so saving can still be requested;
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Expand the partial playlist
                    if (cancelled) {
                        // A cancel seen here means no resources are read and no expander is made.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistPartial.id);
                        playlist = null;
                    } else if (playlistPartial != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so onStartCommand and onDestroy
                            // can cancel it mid-expansion.
                            expander = new Playlist.PlaylistExpander(
                                    playlistPartial.id, playlistPartial.name);
                            if (expander != null) {
                                String[] audioFiles =
                                        resources.getStringArray(filesResId);
                                String[] audioTitles =
                                        resources.getStringArray(titlesResId);
                                String[] audioDescriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] audioTrackTypes =
                                        resources.getStringArray(trackTypesResId);
                                // Copies the partial playlist's metadata so the expanded one keeps
                                // description, image, author and genre.
                                expander.description = playlistPartial.description;
                                expander.imageUri = playlistPartial.imageUri;
                                expander.author = playlistPartial.author;
                                expander.genre = playlistPartial.genre;
                                playlist = expander.expand(audioFiles, audioTitles, audioDescriptions,
                                        audioTrackTypes).getPlaylist();
                            }
                        }
                    }
                    // A cancel of the running expander wins over any result it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylistId);
                    } else if (playlist != null) {
                        // EXPANDED is set before AudioService hears of it and before the
                        // broadcast, so readers of the stored status already see it.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify AudioService that the playlist has been expanded
                        AudioService.onPlaylistExpanded(playlist);
                        // Let the client know result
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the partial playlist, so a later SAVE writes the expanded
                            // one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // If requested, save the new playlist to a file after expanding
                        if (savePlaylist) {
                            // Runs after the broadcast; savePlaylist moves the status on to SAVED
                            // or ERROR_SAVING, overwriting EXPANDED.
                            this.savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        // The !cancelled guard keeps the early-cancel case, already reported
                        // above, from sending a second error.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, partialPlaylistId);
                    }
                }else{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist checks both values and sets ERROR_SAVING when the current playlist
                // or filename is missing or empty.
                setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(currentPlaylist, intent.getStringExtra(
                        EXTRA_FILENAME));
            }else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }

    }

    /**
     * Runs on the main thread for each start before the intent is queued, so a cancel takes effect
     * while the worker is still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    // Setting the state directly is what store.isCancelled() later reports to
                    // loadPlaylist and onHandleIntent.
                    store.state = Playlist.PlaylistStore.TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent reaches it later and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is left alone while SAVING, so a write in progress is not cancelled by shutdown.
        if (status != PlaylistStatus.SAVING) {
            // There is no store yet if no playlist was loaded or saved
            if (store != null) {
                if (store.isRunning() || store.isPending()) {
                    store.state = Playlist.PlaylistStore.TaskState.CANCELLED;
                }
            }
        }
        // There is no expander yet if no playlist was expanded
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Reads the file through a new store, then accepts it only if its timestamp falls within the
     * age window; sets FRESH, STALE, NOT_FOUND or ERROR_LOADING along the way.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
        Playlist playlist = null;
        // Kept in the field so a cancel from onStartCommand can reach this read.
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Captured before the read, so time spent reading does not add to the playlist's
                // age.
                long now = System.currentTimeMillis();
                store.read(this, filename);
                // A cancel returns null without a new status, so the status stays LOADING.
                if (store.isCancelled() || store.hasFailed()) {
                    if (store.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                long playlistAgeMillis = now - store.timestamp;
                // Example: saved 7,200,000 ms ago with the 86,400,000 ms default gives FRESH; a
                // timestamp in the future gives a negative age, which is STALE unless the check is
                // off.
                if (maxPlaylistAgeMillis <= 0 || playlistAgeMillis >= 0 &&
                        playlistAgeMillis <= maxPlaylistAgeMillis) {
                    // Rebuild the playlist
                    playlist = store.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Notify AudioService that the playlist has been loaded
                   AudioService.onPlaylistLoaded(playlist);
                } else {
                    // Playlist has been saved too long ago, considered stale
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException because FileNotFoundException is its
                // subclass; it marks a missing file apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Checks its input, writes through a fresh store built from the playlist, then broadcasts
     * SAVED or an error carrying the status.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new store is what onDestroy sees; while the status is SAVING it is not cancelled.
        store = new Playlist.PlaylistStore(playlist);
        if (store != null) {
            try {
                store.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }

        }
    }

    /**
     * The status extra comes from the field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Keeps the in-memory and stored status equal; every status change in this class passes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }


    private void saveStatus(String key, PlaylistStatus status) {
        String preferencesName = "com.example.Ipankfullalbumoffline2020.Audioplayer_1601976244_99a1051ff5.PlaylistManager";
        SharedPreferences prefs = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }


    /**
     * Returns UNKNOWN when no status has been stored yet, otherwise the enum named by the stored
     * string.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        final String key = "STATUS";
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String preferencesName = "com.example.Ipankfullalbumoffline2020.Audioplayer_1601976244_99a1051ff5.PlaylistManager";
        SharedPreferences prefs = context.getSharedPreferences(preferencesName,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(key)) {
                String statusName = prefs.getString(key, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }


    /**
     * Every action and broadcast action in this class starts with this string, e.g. ACTION_LOAD is
     * it followed by action.LOAD.
     */
    public static String getPrefix() {
        return "com.example.Ipankfullalbumoffline2020.Audioplayer_1601976244_99a1051ff5.PlaylistManager.";
    }


    /**
     * True while a load or expand is under way, judged from the stored status rather than the
     * instance field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING ||playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent for this service; the caller still has to start the service with
     * it.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1601976244_99a1051ff5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Static access to the shared playlist, readable without a service instance.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
