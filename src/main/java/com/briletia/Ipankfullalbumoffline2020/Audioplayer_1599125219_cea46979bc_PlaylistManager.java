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
 * Runs LOAD, EXPAND and SAVE requests one at a time, in arrival order, on the single IntentService
 * worker thread. CANCEL is acted on in onStartCommand on the main thread, because a queued CANCEL
 * would reach onHandleIntent only after the work it is meant to stop. Each outcome is stored in
 * shared preferences and reported by a local broadcast.
 */
public class Audioplayer_1599125219_cea46979bc_PlaylistManager extends IntentService {

    /**
     * This service loads, expands and saves playlists with the help of the
     * PlaylistStore and PlaylistExpander classes.
     *
     * The work runs on the worker thread of this IntentService, so that the UI
     * is not blocked; the results are reported through local broadcasts.
     */


    /**
     * The package name prefix for the PlaylistManager constant values
     */
    public static final String PACKAGE_NAME_PREFIX = "com.example.Ipankfullalbumoffline2020.Audioplayer_1599125219_cea46979bc.PlaylistManager";

    /**
     * The prefix for the extra names, which differs from the prefix of the actions
     */
    private static final String EXTRA_NAME_PREFIX = "com.example.Ipankfullalbumoffline2020.PlaylistManager";

    /**
     * BROADCASTS.
     */

    /**
     * The service broadcasts this action when it has finished loading a playlist
     */
    public static final String PLAYLIST_LOADED_ACTION = PACKAGE_NAME_PREFIX + ".broadcast.PLAYLIST_LOADED";
    /**
     * The service broadcasts this action when it has finished expanding a minimal
     * playlist into a fully qualified one
     */
    public static final String PLAYLIST_EXPANDED_ACTION = PACKAGE_NAME_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    /**
     * The service broadcasts this action when it has finished saving a playlist to file
     */
    public static final String PLAYLIST_SAVED_ACTION = PACKAGE_NAME_PREFIX + ".broadcast.PLAYLIST_SAVED";
    /**
     * This broadcast is used for many error conditions: if a load, expand or save operation
     * fails, if it is cancelled, or if there is no loaded playlist to work on
     * (the status extra is set accordingly).
     */
    public static final String ERROR_ACTION = PACKAGE_NAME_PREFIX + ".broadcast.ERROR";

    /**
     * The service broadcasts this action when a playlist could not be loaded
     */
    public static final String PLAYLIST_NOT_LOADED_ACTION = PACKAGE_NAME_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";

    /**
     * EXTRAS.
     */

    /**
     * The name of the file from which the playlist should be loaded, or
     * to which it should be saved.
     */
    public static final String FILENAME_EXTRA = EXTRA_NAME_PREFIX + ".extra.FILENAME";
    /**
     * Specifies if the playlist should be saved to file after it is expanded
     */
    public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_NAME_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * Contains the status code that is included in some broadcast messages
     */
    public static final String STATUS_EXTRA = EXTRA_NAME_PREFIX + ".extra.STATUS";
    /**
     * The id of the received (loaded, expanded, saved) playlist
     */
    public static final String PLAYLIST_ID_EXTRA = EXTRA_NAME_PREFIX + ".extra.PLAYLIST_ID";
    /**
     * The max number of milliseconds that a loaded playlist can be old;
     * older playlists are not used.
     */
    public static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_NAME_PREFIX + ".extra.MAX_AGE_MILLISECS";
    /**
     * Resource ID of the file array
     */
    public static final String FILES_RES_ID_EXTRA = EXTRA_NAME_PREFIX + ".extra.FILES_RES_ID";
    /**
     * Resource ID of the title array
     */
    public static final String TITLES_RES_ID_EXTRA = EXTRA_NAME_PREFIX + ".extra.TITLES_RES_ID";
    /**
     * Resource ID of the description array
     */
    public static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_NAME_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    /**
     * Resource ID of the track type array
     */
    public static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_NAME_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    /**
     * ACTIONS.
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME_PREFIX + ".action.";

    /**
     * Loads a new playlist
     */
    static final String LOAD_ACTION = ACTION_PREFIX +  "LOAD";
    /**
     * Expands the loaded playlist
     */
    static final String EXPAND_ACTION = ACTION_PREFIX + "EXPAND";
    /**
     * Saves the loaded playlist to file
     */
    static final String SAVE_ACTION = ACTION_PREFIX + "SAVE";
    /**
     * Cancels one of the above operations
     */
    public static final String CANCEL_ACTION = ACTION_PREFIX + "CANCEL";


    /**
     * The file name in shared preferences that contains the last playlist operation status
     */
    private static final String SHARED_PREFS_PLAYLIST_MANAGER_FILE = PACKAGE_NAME_PREFIX;

    /**
     * Key under which setStatus stores the PlaylistStatus name. readStatus turns it back with
     * PlaylistStatus.valueOf, so the stored text must stay an exact enum constant name.
     */
    private static final String SHARED_PREFS_PLAYLIST_MANAGER_STATUS = "STATUS";


    /**
     * The LocalBroadcastManager is used to send local broadcasts
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives any one service instance and other classes can read it
     * through getLoadedPlaylist while the process lives. LOAD sets it on success, EXPAND replaces
     * it with the expanded playlist, and SAVE writes whatever it holds.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while the worker thread uses them. loader holds the store of the last load or save,
     * so a cancel reaches whichever of the two ran last.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The current status of this service (and thus of any loaded playlist)
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set to true when the user terminates this service
     */
    private volatile boolean cancelled;


    /**
     * The name is given to the IntentService worker thread.
     */
    public Audioplayer_1599125219_cea46979bc_PlaylistManager() {
        super("Audioplayer_1599125219_cea46979bc_PlaylistManager");
    }

    /**
     * Create a new load intent for a new playlist
     * @param context   the context
     * @param filename  the new playlist's file name (json format)
     * @return          the newly created intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1599125219_cea46979bc_PlaylistManager.class);
        intent.putExtra(Audioplayer_1599125219_cea46979bc_PlaylistManager.FILENAME_EXTRA, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so this playlist is used however
        // old its file is. Without the extra, the one-day default would apply.
        intent.putExtra(Audioplayer_1599125219_cea46979bc_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Read the playlist manager status from shared preferences
     * @return  the status, or UNKNOWN if unable to retrieve a status from store
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned while the preferences hold no status yet, for example before any
        // request has been handled.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // putStatus writes the same file, so other components can read the status even when the
        // service is not running.
        SharedPreferences prefs = context.getSharedPreferences(Audioplayer_1599125219_cea46979bc_PlaylistManager.SHARED_PREFS_PLAYLIST_MANAGER_FILE, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(Audioplayer_1599125219_cea46979bc_PlaylistManager.SHARED_PREFS_PLAYLIST_MANAGER_STATUS)) {
            String name = prefs.getString(SHARED_PREFS_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }

        return result;
    }


    /**
     * Returns the package name prefix for the PlaylistManager constant values
     * @return  the package name prefix, followed by a dot
     */
    public static String getPackagePrefix() {
        return PACKAGE_NAME_PREFIX + ".";
    }

    /**
     * Returns the loaded playlist. If there is no loaded playlist this method will
     * return null; however, the method is NOT guaranteed to return the most
     * recently loaded playlist (e.g. no check is performed on what the current
     * status of this service is).
     *
     * @return  the loaded playlist; may be null
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audioplayer_1599125219_cea46979bc_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Checks if this service is expanding a playlist
     * @param context   the context used to retrieve the playlist status from shared preferences
     * @return  true if a playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, not this instance's field. The result is the last status
        // written, not proof that work is running now.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if this service is loading or expanding a playlist
     * @param context   the context used to retrieve the playlist status from shared preferences
     * @return  true if a playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if this service is saving or expanding a playlist
     * @param context   the context used to retrieve the playlist status from shared preferences
     * @return  true if a playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // the store is not cancelled while saving, otherwise the playlist file may be left incomplete

        // if we are still loading, cancel
        if (this.status != PlaylistStatus.SAVING && this.loader != null
                && (this.loader.isPending() || this.loader.isRunning())) {
            // The store is cancelled through its state field rather than a method call.
            this.loader.state = Playlist.PlaylistStore.TaskState.CANCELLED;
        }

        // if we are still expanding, cancel
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        // Called last, after the cancel flags are set.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and no broadcast is sent.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (LOAD_ACTION.equals(action)) {
            // load playlist
            setStatus(PlaylistStatus.LOADING);

            // get intent extras
            final String filename = intent.getStringExtra(Audioplayer_1599125219_cea46979bc_PlaylistManager.FILENAME_EXTRA);
            // Without the extra, the max age defaults to 86,400,000 ms (24 × 60 × 60 × 1000, one
            // day). 0 or a negative value disables the age check.
            final long maxAgeMilliSecs = intent.getLongExtra(Audioplayer_1599125219_cea46979bc_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);

            // The status is set before broadcasting because broadcastError copies the current
            // status into STATUS_EXTRA.
            if (filename == null || "".equals(filename)) {
                // there is no file to load the playlist from
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // load playlist from the json file
            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);


            // send the appropriate broadcast

            if( cancelled || this.loader != null && this.loader.isCancelled()
                    || this.expander != null && this.expander.isCancelled()) {
                // if we are here, the failure was possibly caused by the user cancelling the loading
                // or expanding operation
                setStatus(PlaylistStatus.CANCELLED_LOADING);

                // service was cancelled
                broadcastError(filename, null);

            } else if (playlist != null) {
                // playlist is loaded and ready to use
                broadcastPlaylistLoaded(filename, playlist);

            } else {
                // unable to load playlist
                broadcastPlaylistNotLoaded(filename);
            }

        } else if (EXPAND_ACTION.equals(action)) {
            // expand playlist: the loaded playlist is expanded, the expanded version becomes the
            // service-wide loaded playlist, a broadcast is sent and, if requested, the expanded
            // playlist is saved to file
            setStatus(PlaylistStatus.EXPANDING);

            // get the service-wide loaded playlist
            Playlist loaded = Audioplayer_1599125219_cea46979bc_PlaylistManager.loadedPlaylist;
            String playlistId = null;
            if (loaded != null) {
                // retrieve (some of) its attributes that will be later used after expansion
                playlistId = loaded.id;
            } else {
                // With no loaded playlist there is nothing to expand. The error broadcast then
                // carries neither an id nor a file name.
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                // there is no loaded playlist to expand
                broadcastError(null, playlistId);

                return;
            }

            // All four resource IDs default to 0, which is never a valid resource ID, and
            // Resources.getStringArray throws Resources.NotFoundException for it. Callers must
            // supply every ID.
            final int filesResId  = intent.getIntExtra(Audioplayer_1599125219_cea46979bc_PlaylistManager.FILES_RES_ID_EXTRA, 0);
            final int titlesResId = intent.getIntExtra(Audioplayer_1599125219_cea46979bc_PlaylistManager.TITLES_RES_ID_EXTRA, 0);
            final int descsResId  = intent.getIntExtra(Audioplayer_1599125219_cea46979bc_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, 0);
            final int typesResId  = intent.getIntExtra(Audioplayer_1599125219_cea46979bc_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, 0);

            // whether the expanded playlist should be saved to file
            String filename = intent.getStringExtra(Audioplayer_1599125219_cea46979bc_PlaylistManager.FILENAME_EXTRA);
            // Saving happens only when SAVE_AFTER_EXPANDING_EXTRA is true and the file name is not
            // empty. A null name passes this test, and savePlaylist then rejects it with
            // ERROR_SAVING.
            final boolean save = !"".equals(filename)?
                    intent.getBooleanExtra(Audioplayer_1599125219_cea46979bc_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, false): false;


            // expand the loaded playlist

            Playlist playlist = null;
            // Once set, cancelled stays true for the life of this service instance, so every later
            // request in its queue is treated as cancelled.
            if (cancelled) {
                // cancel operation immediately, without expanding
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                // service was cancelled
                broadcastError(null, playlistId);

            } else if (loaded != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // create the expander
                    expander = new Playlist.PlaylistExpander(loaded.id, loaded.name);

                    if (expander != null) {
                        // get the required resources
                        String[] files  = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descs  = resources.getStringArray(descsResId);
                        String[] types  = resources.getStringArray(typesResId);

                        // add optional playlist attributes from the existing playlist that should
                        // be still kept after expansion
                        expander.imageUri  = loaded.imageUri;
                        expander.description = loaded.description;
                        expander.shuffle     = loaded.shuffle;
                        expander.banner      = loaded.banner;

                        // expand the playlist
                        playlist = expander.expand(files, titles, descs, types).getPlaylist();
                    }
                }
            }


            // if expansion was cancelled or otherwise failed, report the playlist as NOT being
            // expanded - even though for the actual expansion we always used the loaded playlist

            if ( this.expander != null && this.expander.isCancelled()) {
                // Cancellation is checked before success, so a playlist built after a cancel
                // request is dropped and loadedPlaylist stays unexpanded.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                // service was cancelled
                broadcastError(null, playlistId);

            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);


                // if the loaded playlist has been expanded, then it should be used with the service
                AudioService.onPlaylistExpanded(playlist);


                // broadcast that the playlist was expanded: publish the EXPANDED playlist

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // set the loaded playlist to be the expanded playlist
                    Audioplayer_1599125219_cea46979bc_PlaylistManager.loadedPlaylist = playlist;
                    broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                    // Sent after loadedPlaylist was replaced, so a receiver calling
                    // getLoadedPlaylist gets the expanded playlist.
                    broadcastManager.sendBroadcast(broadcastIntent);
                }


                // if requested, save the expanded playlist to file: publishes the SAVED playlist

                if (save) {
                    // Runs after the EXPANDED broadcast, so receivers hear of the expansion before
                    // savePlaylist's SAVED or error broadcast. The status then moves on to SAVING
                    // and SAVED or ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }

            } else if (!cancelled) {
                // Reached when expansion produced no playlist without a cancel.
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                // expand failed
                broadcastError(null, playlistId);
            }

        } else if (SAVE_ACTION.equals(action)) {
            // save playlist
            setStatus(PlaylistStatus.SAVING);

            // get the service-wide loaded playlist
            Playlist playlist = Audioplayer_1599125219_cea46979bc_PlaylistManager.loadedPlaylist;

            // get the filename
            String filename = intent.getStringExtra(Audioplayer_1599125219_cea46979bc_PlaylistManager.FILENAME_EXTRA);

            // save the playlist: sends the appropriate broadcast
            savePlaylist(playlist, filename);

        } else if (CANCEL_ACTION.equals(action)) {
            // cancel operation happens in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives, while a LOAD or EXPAND may
            // still be running on the worker thread. The flags set here are what that work sees.
            if (CANCEL_ACTION.equals(action)) {
                // cancel operation
                this.cancelled = true;

                // if we are still loading
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistStore.TaskState.CANCELLED;
                }

                // if we are still expanding
                if (this.expander != null) {
                    this.expander.cancel();
                }

                // Stopping leads to onDestroy, which repeats the cancel for pending or running
                // work.
                this.stopSelf();
            }
        }

        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeInMilliSeconds) {
        Playlist result = null;

        // A new store per load, so a cancel or onDestroy acts on the current load.
        this.loader = new Playlist.PlaylistStore();
        if (this.loader != null) {
            try {
                // get current epoch time
                long currentTimeMs = System.currentTimeMillis();

                // load playlist from file
                this.loader.read(this, filename);

                // A failure is ERROR_LOADING. A cancel leaves the status at LOADING, and
                // onHandleIntent reports CANCELLED_LOADING.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    // cancelled or failed
                    if (this.loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }

                // get the age in milliseconds of the stored playlist
                long fileAge = currentTimeMs - this.loader.timestamp;
                // Age is the time read just before loading minus the stored timestamp. Example: a
                // max age of 86,400,000 and a timestamp 90,000,000 ms earlier gives an age above
                // the limit, so STALE. A timestamp in the future gives a negative age and is also
                // STALE.
                if (maxAgeInMilliSeconds > 0 && (fileAge < 0 || fileAge > maxAgeInMilliSeconds)) {
                    // the file is too old; we will not load it
                    setStatus(PlaylistStatus.STALE);

                    // NULL is being returned as a result

                } else {
                    // load playlist
                    result = this.loader.toPlaylist(this);

                    // FRESH is set only after getPlaylist has returned.
                    setStatus(PlaylistStatus.FRESH);

                    // use the loaded playlist with the service
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file gets NOT_FOUND, and other read errors get ERROR_LOADING. Both
                // return null, which leads to a PLAYLIST_NOT_LOADED broadcast carrying this
                // status.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Saves the loaded playlist and broadcasts the appropriate intent message
     * @param playlist  the playlist to be saved
     * @param filename  the filename to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty file name, skips saving and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The save store replaces loader. onDestroy leaves it running because the status is
            // SAVING.
            this.loader = new Playlist.PlaylistStore(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                // save playlist to file
                this.loader.write(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // broadcast that the playlist was saved
                broadcastPlaylistSaved(filename);

                // all is well
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // an error occurred during the save operation
        setStatus(PlaylistStatus.ERROR_SAVING);

        // broadcast unable to save playlist
        broadcastError(filename, null);
    }

    /**
     * Saves the last set status to this service
     * @param status    the status
     */
    private void setStatus(PlaylistStatus status) {
        // set member status
        this.status = status;

        // set permanent status
        putStatus(Audioplayer_1599125219_cea46979bc_PlaylistManager.SHARED_PREFS_PLAYLIST_MANAGER_STATUS, status);
    }

    private void putStatus(final String key, PlaylistStatus status) {
        // commit writes synchronously, so the status is stored before the broadcast that follows.
        // Receivers calling readStatus then see the new value.
        final SharedPreferences prefs = getSharedPreferences(Audioplayer_1599125219_cea46979bc_PlaylistManager.SHARED_PREFS_PLAYLIST_MANAGER_FILE, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }


    /**
     * Broadcasts various error messages related to playlist saving/loading/expanding.
     * @param filename      the name of the file associated with this error
     * @param playlistId    the id of the playlist associated with this error
     */
    private void broadcastError(String filename, String playlistId) {
        // create the broadcast intent
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // add related error info
        intent.putExtra(Audioplayer_1599125219_cea46979bc_PlaylistManager.STATUS_EXTRA, this.status.name());

        // Extras are added only when known, so receivers must allow for a missing file name or id.
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }

        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }

        // broadcast the notice
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts the PLAYLIST_LOADED_ACTION intent
     * @param filename  the name of the file that was just loaded
     * @param playlist  the playlist that was just loaded
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            // loadedPlaylist is set before the broadcast, so receivers fetch the playlist with
            // getLoadedPlaylist; the intent carries only the file name and id. A null playlist
            // sends nothing.
            Intent intent = new Intent();
            intent.setAction(Audioplayer_1599125219_cea46979bc_PlaylistManager.PLAYLIST_LOADED_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // set the loaded playlist
            Audioplayer_1599125219_cea46979bc_PlaylistManager.loadedPlaylist = playlist;

            // add related info
            intent.putExtra(Audioplayer_1599125219_cea46979bc_PlaylistManager.FILENAME_EXTRA, filename);
            intent.putExtra(Audioplayer_1599125219_cea46979bc_PlaylistManager.PLAYLIST_ID_EXTRA, playlist.id);

            // broadcast the notice
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts the PLAYLIST_SAVED_ACTION intent
     * @param filename  the name of the file to which the playlist was just saved
     */
    private void broadcastPlaylistSaved(String filename) {
        // create the broadcast intent for the playlist saved successfully
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1599125219_cea46979bc_PlaylistManager.PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // add the file name
        intent.putExtra(Audioplayer_1599125219_cea46979bc_PlaylistManager.FILENAME_EXTRA, filename);

        // broadcast the notice
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts the PLAYLIST_NOT_LOADED_ACTION intent
     * @param filename  the name of the file that could not be loaded
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        // STATUS_EXTRA carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
        // ERROR_LOADING.
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // add related error info
        intent.putExtra(Audioplayer_1599125219_cea46979bc_PlaylistManager.STATUS_EXTRA, this.status.name());
        intent.putExtra(FILENAME_EXTRA, filename);

        // broadcast the notice
        broadcastManager.sendBroadcast(intent);
    }
}
