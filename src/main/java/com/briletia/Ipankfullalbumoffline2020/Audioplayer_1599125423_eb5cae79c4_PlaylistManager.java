/*
 * A background intent service that loads, expands and saves playlists. It handles one request at a
 * time on its worker thread and reports each outcome as a local broadcast. Every status change is
 * committed to private shared preferences, so other components can poll it through the static
 * readers. Load reads a store from a file, checks its age and keeps the result in a static field.
 * Expand and save both work from that static playlist, so a load or setLoadedPlaylist has to come
 * first. A cancel request is acted on at once from onStartCommand, which flags the service and
 * marks the current store and expander cancelled.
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

public class Audioplayer_1599125423_eb5cae79c4_PlaylistManager extends IntentService {
    /**
     * Holds the store from the latest load or save. It is volatile because onStartCommand and
     * onDestroy mark it cancelled from the main thread while the worker thread may still be using
     * it.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the value last passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so a status must be set before either one is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String STATUS = "STATUS";

    /**
     * Only ever assigned true, by a cancel intent. A fresh service instance starts with false.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance. Expand and save both read it: when it is
     * null, expand ends in ERROR_EXPANDING and save ends in ERROR_SAVING.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * The broadcast actions use this prefix too, with suffixes such as "broadcast.PLAYLIST_SAVED",
     * so receivers build their filters from getActionPrefix().
     */
    private static final String ACTION_PREFIX = "com.sampledev.Ipankfullalbumoffline2020.Audioplayer_1599125423_eb5cae79c4.PlaylistManager.";

    private static final String PREFERENCES_NAME = "com.sampledev.Ipankfullalbumoffline2020.Audioplayer_1599125423_eb5cae79c4.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.sampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audioplayer_1599125423_eb5cae79c4_PlaylistManager() {
        super(Audioplayer_1599125423_eb5cae79c4_PlaylistManager.class.getSimpleName());
    }

    /**
     * Sends a max age of 0, which makes loadPlaylist skip the age check, so a playlist loaded this
     * way is never stale. The 24-hour default in onHandleIntent applies only when the extra is
     * absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599125423_eb5cae79c4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the store reports
     * cancelled or failed. Only a cancel sets no status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        store = new Playlist.PlaylistStore();
        Playlist loadedPlaylist = null;
        if (store != null) {
            try {

                // The start time is taken before the read, and age is measured from it back to the
                // stored timestamp. For example, with maxAge 86,400,000 and a timestamp 90,000,000
                // ms before the start, age exceeds maxAge and the result is STALE. A timestamp
                // later than the start gives a negative age, which is also STALE.
                long startTime = System.currentTimeMillis();
                store.read(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = startTime - store.timestamp;

                    if ((maxAgeMillisec > 0) &&    //Do not check age as playlist never expires.
                            ((age < 0) ||  // Invalid playlist.
                                    age > maxAgeMillisec)) // Playlist is too old.
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch produces a non-null result. It sets FRESH and hands the
                        // playlist to AudioService before returning; onHandleIntent then stores it
                        // in the static field.
                        loadedPlaylist = store.toPlaylist(this);

                        // Save the status and hand the playlist to the audio service.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (store.hasFailed()) {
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
     * Returns UNKNOWN when the key has never been written. Values are stored with name(), so
     * valueOf turns them back into the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS))) {
            String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING plus an error broadcast. An IOException from the write ends the same way.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // commit writes synchronously, so another component calling readStatus sees the new value
        // as soon as this returns.
        this.status = status;

        saveStatus(STATUS, status);

    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1599125423_eb5cae79c4_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, so callers set the error status first. The
        // filename and id extras are added only when non-null.
        intent.putExtra(Audioplayer_1599125423_eb5cae79c4_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audioplayer_1599125423_eb5cae79c4_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audioplayer_1599125423_eb5cae79c4_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The three checks overlap: during EXPANDING both isLoading and isSaving also return true.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be in place before onHandleIntent
        // runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The store is left alone while status is SAVING, so a write in progress is not marked
        // cancelled during teardown. A pending or running expander is cancelled either way.
        if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistStore.TaskState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so cancellation takes effect
        // during the current request instead of waiting behind it. The cancel intent is still
        // passed to super and later reaches onHandleIntent, where it does nothing.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistStore.TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so an empty filename still passes
                // through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Force refresh of the playlist every 24 hours by default
                long maxPlaylistAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisec);
                    // Any of three cancellation signals wins over the load result. An expander
                    // left from an earlier expand request also counts here.
                    if ((cancelled) || ((store != null) && (store.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist means the load ended as STALE, NOT_FOUND or
                        // ERROR_LOADING, and that status name goes out in the PLAYLIST_NOT_LOADED
                        // broadcast.
                        if (playlist != null) {
                            Audioplayer_1599125423_eb5cae79c4_PlaylistManager.loadedPlaylist = playlist;
                        }
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(Audioplayer_1599125423_eb5cae79c4_PlaylistManager.EXTRA_FILENAME, filename);
                            i.putExtra(Audioplayer_1599125423_eb5cae79c4_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        } else {
                            // Notify the caller that the playlist could not be loaded.
                            Intent i = new Intent();
                            i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(Audioplayer_1599125423_eb5cae79c4_PlaylistManager.EXTRA_STATUS, status.name());
                            i.putExtra(Audioplayer_1599125423_eb5cae79c4_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getLoadedPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each missing resource id defaults to 0. All four are passed to
                    // getStringArray below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving needs the flag set and a filename that is not "". A null filename
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (("".equals(filename) == false) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true));

                    Playlist expandedPlaylist = null;
                    // When cancelled before expansion begins, no expander is created in this
                    // request and CANCELLED_EXPANDING is broadcast right away.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(trackTypesResId);

                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.description = playlist.description;
                                currentExpander.author = playlist.author;
                                currentExpander.imageUri = playlist.imageUri;
                                currentExpander.copyright = playlist.copyright;
                                expandedPlaylist = currentExpander.expand(files, titles, descriptions, types).getPlaylist();
                            }
                        }
                    }
                    // A cancelled expander takes precedence over any playlist that expand
                    // produced.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static one, so a later save
                            // request writes the expanded version.
                            Audioplayer_1599125423_eb5cae79c4_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            i.putExtra(Audioplayer_1599125423_eb5cae79c4_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        // This save uses the filename from the expand intent and overwrites the
                        // EXPANDED status with SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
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
                // savePlaylist sets SAVING again only when its inputs are valid. Setting it here
                // first means a rejected save still shows SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

}
