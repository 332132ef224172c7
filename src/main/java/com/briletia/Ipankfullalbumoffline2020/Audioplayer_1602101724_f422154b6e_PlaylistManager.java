/*
 * An IntentService that handles playlist requests one at a time on its worker thread: it loads a
 * saved playlist and checks its age, expands the current playlist from string-array resources, and
 * saves a playlist to a file. Each step sets a status that is kept in a field and also written to
 * SharedPreferences, so the static helpers can report progress from any ContextWrapper without a
 * service instance. Results go out as local broadcasts that carry the status name, filename or
 * playlist id. The static currentPlaylist is shared state: setCurrentPlaylist, a successful load
 * or an expansion fills it, and EXPAND and SAVE read it, so one of those must happen before an
 * expand or save can succeed. Cancel requests are handled on the main thread in onStartCommand,
 * which sets volatile fields that the worker checks.
 */
package com.briletia.Ipankfullalbumoffline2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602101724_f422154b6e_PlaylistManager extends IntentService {
    /**
     * Name of the SharedPreferences file that setStatus writes and readStatus reads; both must use
     * the same name for status queries to work.
     */
    private static final String PREFS_NAME = "com.exampledev.Ipankfullalbumoffline2020.Audioplayer_1602101724_f422154b6e.PlaylistManager";
    private static final String KEY_PREFIX = "com.exampledev.Ipankfullalbumoffline2020.Audioplayer_1602101724_f422154b6e.PlaylistManager.";
    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = "com.exampledev.Ipankfullalbumoffline2020.Audioplayer_1602101724_f422154b6e.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.exampledev.Ipankfullalbumoffline2020.Audioplayer_1602101724_f422154b6e.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.exampledev.Ipankfullalbumoffline2020.Audioplayer_1602101724_f422154b6e.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.exampledev.Ipankfullalbumoffline2020.Audioplayer_1602101724_f422154b6e.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.exampledev.Ipankfullalbumoffline2020.Audioplayer_1602101724_f422154b6e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.exampledev.Ipankfullalbumoffline2020.Audioplayer_1602101724_f422154b6e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.exampledev.Ipankfullalbumoffline2020.Audioplayer_1602101724_f422154b6e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.exampledev.Ipankfullalbumoffline2020.Audioplayer_1602101724_f422154b6e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.exampledev.Ipankfullalbumoffline2020.Audioplayer_1602101724_f422154b6e.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.exampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.exampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.exampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.exampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.exampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.exampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audioplayer_1602101724_f422154b6e_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1602101724_f422154b6e_PlaylistManager.class.getSimpleName());
    }
    /**
     * Static, so it outlives a single service instance; IntentService stops itself once its queue
     * is empty, and the playlist stays available to the next request.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status; the broadcasts read it for EXTRA_STATUS, so setStatus
     * must run before any broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Passes 0 as the max age, and loadPlaylist rejects old data only when maxAge > 0, so intents
     * built here accept a saved playlist of any age instead of the one-day default.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602101724_f422154b6e_PlaylistManager.class);
        intent.putExtra(Audioplayer_1602101724_f422154b6e_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1602101724_f422154b6e_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Supplies the source playlist that a later EXPAND or SAVE request reads.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }




    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than in the constructor because a Context is needed, and it is ready
        // before the first onHandleIntent call.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is writing a SAVE is left alone so an in-progress write is not marked
        // cancelled; only a pending or running load store is cancelled.
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistStore.TaskState.CANCELLED;
        }
        if (expander != null &&
            (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the request it is meant to stop.
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistStore.TaskState.CANCELLED;

            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() without a start id stops the service even if other requests are still
            // queued; the CANCEL intent itself does nothing in onHandleIntent.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so an empty filename briefly
                // shows LOADING and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns, so a cancel that arrived
                    // during the read wins over a loaded playlist; an expander cancelled by an
                    // earlier EXPAND in this instance also counts.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // A null playlist without a cancel is sent as NOT_LOADED, not ERROR, and
                        // carries whatever status loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING if the store was cancelled.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so that a concurrent setCurrentPlaylist cannot swap the source
                // partway through this request.
                final Playlist source = currentPlaylist;
                String sourceId = null;
                Playlist playlist = null;
                if (source != null) {
                    sourceId = source.id;
                    // A missing extra gives 0, which getStringArray rejects with
                    // Resources.NotFoundException; nothing in this method catches it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false, but
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // When this branch is taken, playlist stays null and the !cancelled test below
                    // keeps a second error broadcast from being sent.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else
                    if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs, so onStartCommand and
                            // onDestroy can cancel it while it works.
                            expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId),
                                         titles = resources.getStringArray(titlesResId),
                                         descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies the source metadata onto the expander so the expanded
                                // playlist keeps the same description, author, image and link.
                                expander.description = source.description;
                                expander.author = source.author;
                                expander.imageUri = source.imageUri;
                                expander.link = source.link;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if it returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the playlist before listeners get the
                        // broadcast and before any save starts.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(save, filename, playlist);
                    } else if (!cancelled)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                } else
                {
                    // No current playlist was set; sourceId is still null, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourceId);
                }
            } else
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current; a missing filename extra gives null, which
                // savePlaylist turns into ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(
                    playlist,
                    filename);
            } else
            if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING. Success sets SAVED and sends
     * BROADCAST_PLAYLIST_SAVED. Only IOException is caught.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist == null ||
            filename == null ||
            "".equals(filename)) {
            error = true;
        } else
        {
            // SAVING is set again because the expand path reaches this method while the status is
            // still EXPANDED; it also makes onDestroy leave this store alone.
            setStatus(PlaylistStatus.SAVING);
            // The store replaces any load store in the shared field, so a cancel from
            // onStartCommand can still mark it cancelled.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
            } else
            {
                error = true;
            }
        }
        if (error) {
            // Overwrites SAVING, or EXPANDED on the save-after-expand path, so readers do not see
            // a stale in-progress state.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The filename and id extras are optional, and receivers must handle either one missing; the
     * status comes from the field, so callers set it first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(boolean save, String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the source as current, so a later SAVE or EXPAND
            // works on the expanded version.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
        if (save) {
            // Runs after the expanded broadcast, so listeners hear EXPANDED before SAVED or ERROR.
            savePlaylist(playlist, filename);
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // A loaded playlist becomes current, so a following EXPAND or SAVE uses it.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // now is captured before the read, so time spent reading does not count toward the
                // age.
                long now = System.currentTimeMillis(),
                     age;
                loader.read(this, filename);
                age = now - loader.timestamp;
                // A cancelled store returns null and leaves the status at LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A non-positive max age accepts a saved playlist of any age
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // Example: with the one-day default of 86,400,000 ms, a playlist saved 30
                        // hours earlier has an age of 108,000,000 ms, so it is STALE and null is
                        // returned. A timestamp in the future gives a negative age and is also
                        // rejected.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only for a fresh load, not for a stale, failed
                        // or cancelled one.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass; in the other order a missing file would report ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void saveStatus(String statusKey, PlaylistStatus statusValue) {
        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            if (sharedPrefEditor != null) {
                sharedPrefEditor.putString(statusKey, statusValue.name());
                // commit() writes synchronously and returns only after the write, unlike apply(),
                // so the status is stored before the broadcast that follows.
                sharedPrefEditor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first because broadcasts read it; the persisted copy is what the
        // static helpers see.
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, not the field, so it works from any component without a service
     * instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name. The value persists after the service
     * stops, so it reports the last status written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null &&
            sharedPref.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sharedPref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * STATUS_KEY is stored without this prefix; this class only exposes the prefix to others.
     */
    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }
}
