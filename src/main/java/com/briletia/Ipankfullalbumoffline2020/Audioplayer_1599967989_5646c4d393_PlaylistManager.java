/*
 * Runs playlist load, expand and save requests one at a time on a background worker, reports each
 * outcome through local broadcasts, and records a status that other components read back from
 * shared preferences. Load reads a stored playlist through a PlaylistStore, rejects it if it is
 * older than a maximum age, and publishes it as the static current playlist. Expand builds a new
 * playlist from string-array resources on top of the current one and can then save it. Save writes
 * the current playlist to a named file. A cancel request skips the queue in onStartCommand: it
 * sets a flag and cancels the active store or expander, so the running request ends with a
 * cancelled status. The static current playlist carries data from load to expand and save, so a
 * playlist must be loaded or set before expand or save can succeed.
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

public class Audioplayer_1599967989_5646c4d393_PlaylistManager extends IntentService {
    /**
     * Result actions are sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.example.Ipankfullalbumoffline2020.Audioplayer_1599967989_5646c4d393.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.Ipankfullalbumoffline2020.Audioplayer_1599967989_5646c4d393.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.example.Ipankfullalbumoffline2020.Audioplayer_1599967989_5646c4d393.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.Ipankfullalbumoffline2020.Audioplayer_1599967989_5646c4d393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.example.Ipankfullalbumoffline2020.Audioplayer_1599967989_5646c4d393.PlaylistManager.broadcast.ERROR";
    /**
     * These extra keys are shared by request intents and result broadcasts; FILENAME_EXTRA, for
     * example, is read from a request and copied back into the result.
     */
    public static final String PLAYLIST_ID_EXTRA = "com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.PLAYLIST_ID";
    public static final String STATUS_EXTRA = "com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.STATUS";
    public static final String FILENAME_EXTRA = "com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String FILES_RES_ID_EXTRA = "com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = "com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = "com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String MAX_AGE_MILLISECS_EXTRA = "com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String ACTION_LOAD = "com.example.Ipankfullalbumoffline2020.Audioplayer_1599967989_5646c4d393.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.example.Ipankfullalbumoffline2020.Audioplayer_1599967989_5646c4d393.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.example.Ipankfullalbumoffline2020.Audioplayer_1599967989_5646c4d393.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.example.Ipankfullalbumoffline2020.Audioplayer_1599967989_5646c4d393.PlaylistManager.action.CANCEL";

    /**
     * Static so it outlives any one service instance and can be reached through the static
     * accessors; load and expand replace it only on success.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Copy of the last status written to preferences; its name goes into the not-loaded and error
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread; playlistLoader holds the reader during a load and the writer during
     * a save.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel request; checked after a load returns and before an expand starts.
     */
    private volatile boolean cancelled;


    public Audioplayer_1599967989_5646c4d393_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1599967989_5646c4d393_PlaylistManager");
    }
    /**
     * A maximum age of 0 turns off the staleness check, so this load accepts a stored playlist of
     * any age, whereas a load intent without the extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599967989_5646c4d393_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Lets callers supply the playlist that later expand and save requests will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it works without a running service instance; an expanding
     * playlist also counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name is turned back into the
     * enum with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.example.Ipankfullalbumoffline2020.Audioplayer_1599967989_5646c4d393.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        }
        return status;
    }

    /**
     * Same file name that getStatus and saveStatus use, so callers can open or watch the status
     * themselves.
     */
    public static String getPreferencesName() {
        return "com.example.Ipankfullalbumoffline2020.Audioplayer_1599967989_5646c4d393.PlaylistManager";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every result goes out through this manager, so it has to be set before onHandleIntent
        // runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while saving, because during a save the same field
        // holds the writer.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistStore.TaskState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Runs on the worker thread, handling one queued intent at a time in the order they arrived.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before reading, so isLoading reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Defaults to one day when the request has no maximum age.
                long maxAgeMillisec = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips reading and reports ERROR_LOADING straight away.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
                    // Cancellation is checked only once the read returns, and it wins even when a
                    // playlist was read, so receivers get a CANCELLED_LOADING error instead of a
                    // loaded or not-loaded broadcast.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(FILENAME_EXTRA, filename);
                        loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, such as NOT_FOUND, STALE
                        // or ERROR_LOADING, which tells receivers why nothing loaded.
                        notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
                        notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a current playlist; without one the request reports
                // ERROR_EXPANDING with neither a filename nor an id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist newPlaylist = null;
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // Saving happens only when the flag is true and the filename is not empty. A
                    // null filename still passes this test: with the flag true, saveAfterExpanding
                    // is true, and savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    // If cancelled already, nothing is built and newPlaylist stays null; the
                    // !cancelled test further down stops a second ERROR_EXPANDING report.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander is built with only the id and name, so description,
                                // album, artist and genre are copied from the source playlist
                                // before expanding.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = playlist.description;
                                expander.album = playlist.album;
                                expander.artist = playlist.artist;
                                expander.genre = playlist.genre;
                                newPlaylist = expander.
                                        expand(files, titles, descriptions, trackTypes).
                                        getPlaylist();
                            }
                        }
                    }

                    // A cancel that arrives during expand takes effect only after expand returns;
                    // the built playlist is then thrown away.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Order matters: the status becomes EXPANDED, AudioService is told,
                    // currentPlaylist is replaced and the expanded broadcast is sent, all before
                    // any save, so the saved broadcast always comes after the expanded one.
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        expandedIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist; a null playlist or a null or empty filename
                // gives ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so a cancel takes effect
     * while the worker is still busy. The cancel intent is still passed to super, so it is queued
     * and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStore.TaskState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null for every outcome other than a fresh playlist, and the stored status says which
     * outcome it was. The new store goes into playlistLoader first so that a cancel can reach this
     * read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader == null) {
            return playlist;
        }
        try {
            long currentTime = System.currentTimeMillis();
            playlistLoader.read(this, filename);
            // A cancelled read returns without changing the status; the caller then records
            // CANCELLED_LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // Example: with the default maximum of 86,400,000 ms and a timestamp 25 hours old, age
            // is 90,000,000 and the playlist is STALE. A timestamp in the future gives a negative
            // age, which is also STALE.
            long age = currentTime - playlistLoader.timestamp;
            // A non-positive maximum age disables the staleness check.
            if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            // FRESH is stored only after the store has been turned into a playlist.
            playlist = playlistLoader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);

        } catch (final FileNotFoundException fileNotFoundEx) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException ioEx) {
            ioEx.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * The playlist is wrapped in a new store held in playlistLoader, so a cancel and onDestroy
     * both see the writer. A successful write stores SAVED and broadcasts; an IOException stores
     * ERROR_SAVING and sends an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistStore(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (final IOException ioEx) {
            ioEx.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name is always included, but the filename and playlist id only when they are
     * non-null, so receivers must check for them.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(STATUS_EXTRA, status.name());

        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }

        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The field and the preferences are updated together, so the broadcasts and getStatus report
     * the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(
                "com.example.Ipankfullalbumoffline2020.Audioplayer_1599967989_5646c4d393.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a receiver that calls getStatus after the next
                // broadcast already sees this status.
                editor.commit();
            }
        }
    }

}
