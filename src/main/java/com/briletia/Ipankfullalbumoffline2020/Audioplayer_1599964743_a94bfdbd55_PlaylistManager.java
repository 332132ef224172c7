/*
 * Runs playlist work (loading a stored playlist, expanding the current playlist from string-array
 * resources, and saving it) on the IntentService worker thread, one intent at a time. Each step
 * records a PlaylistStatus in private SharedPreferences so the static is* helpers can query
 * progress without a live service, and each outcome is announced through LocalBroadcastManager.
 * The loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE
 * read afterwards. A CANCEL intent acts at once in onStartCommand on the main thread by flagging
 * the store and expander that the worker thread is using.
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

public class Audioplayer_1599964743_a94bfdbd55_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every caller in the process and outlives any single service
     * instance; LOAD and EXPAND replace it, and SAVE writes it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set only from onStartCommand on the main thread and read by the worker thread, hence
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * The store for the current load or save; onStartCommand and onDestroy mark it cancelled from
     * the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistStore playlistFile;
    private volatile Playlist.PlaylistExpander expandBuilder;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last value written to SharedPreferences by setStatus; onDestroy reads it to
     * leave a running save alone, and error broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1599964743_a94bfdbd55_PlaylistManager() {
        super("Audioplayer_1599964743_a94bfdbd55_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service; the caller still has to start it.
     */
    static Intent createLoadIntent(Context context,
                                   String fileName) {
        Intent intent = new Intent("com.example.Ipankfullalbumoffline2020.Audioplayer_1599964743_a94bfdbd55.PlaylistManager.action.LOAD", null, context, Audioplayer_1599964743_a94bfdbd55_PlaylistManager.class);
        intent.putExtra("com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME", fileName);
        // A max age of zero disables the staleness check.
        intent.putExtra("com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the status persisted by putStatus, falling back to UNKNOWN when nothing has been
     * stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.example.Ipankfullalbumoffline2020.Audioplayer_1599964743_a94bfdbd55.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf accepts only enum names, which is what putStatus stores via name().
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * The LOAD, EXPAND, SAVE and CANCEL actions and every broadcast action start with this prefix;
     * the extra keys use a shorter one and do not.
     */
    public static String getActionPrefix() {
        return "com.example.Ipankfullalbumoffline2020.Audioplayer_1599964743_a94bfdbd55.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
    }

    /**
     * Each of these checks reads the persisted status, so it reflects the last setStatus call even
     * when no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            isLoadingOrExpanding = true;
        }
        return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isSavingOrExpanding = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isSavingOrExpanding = true;
        }
        return isSavingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast in onHandleIntent has a
        // broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is left untouched while saving, so a write in progress can finish; only a
        // running or pending load is flagged as cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistStore.TaskState.CANCELLED;
        }
        if (expandBuilder != null && (expandBuilder.isRunning() || expandBuilder.isPending())) {
            expandBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent after another; CANCEL intents also arrive here
     * after onStartCommand has already acted on them.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.example.Ipankfullalbumoffline2020.Audioplayer_1599964743_a94bfdbd55.PlaylistManager.action.LOAD".equals(action)) {
                // Stored before any work so that isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra("com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty name is rejected without touching storage, and the error
                // broadcast carries no file name.
                if (fileName == null || "".equals(fileName)) {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // On a null result the status set inside loadPlaylist (STALE, NOT_FOUND or
                    // ERROR_LOADING) is what the not-loaded broadcast reports below.
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Checked before the result, so a playlist read just before a cancel is
                    // discarded and never becomes currentPlaylist; a cancelled store sets no
                    // status in loadPlaylist, so the status is set here.
                    if (cancelled || ((playlistFile != null && playlistFile.isCancelled())
                            || (expandBuilder != null && expandBuilder.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.example.Ipankfullalbumoffline2020.Audioplayer_1599964743_a94bfdbd55.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.example.Ipankfullalbumoffline2020.Audioplayer_1599964743_a94bfdbd55.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME", fileName);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ("com.example.Ipankfullalbumoffline2020.Audioplayer_1599964743_a94bfdbd55.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the whole expansion uses one object even if
                // setCurrentPlaylist runs meanwhile.
                Playlist playlistInput = currentPlaylist;
                if (playlistInput != null) {
                    Playlist playlistOutput;
                    // Kept for the error broadcasts below, which report the id of the input
                    // playlist.
                    String currentPlaylistId = playlistInput.id;
                    // The four resource ids default to zero when absent, so a caller must supply
                    // ids of existing string-array resources for getStringArray to succeed.
                    int filesResId = intent.getIntExtra("com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveAtFileName = intent.getStringExtra("com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME");
                    // A save is requested only when the flag is set and the name is not empty; a
                    // null name passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveAtFileName) ? intent.getBooleanExtra("com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
                    // A CANCEL received before this intent was reached skips the expansion
                    // entirely.
                    if (cancelled) {
                        playlistOutput = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistInput.id);
                    } else if (playlistInput != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The output keeps the input's id and name, and the metadata copied
                            // next carries over the description, image, author and genre, while
                            // the four arrays supply the tracks.
                            Playlist.PlaylistExpander expandBuilder = new Playlist.PlaylistExpander(playlistInput.id, playlistInput.name);
                            // Published in the field before expanding so a CANCEL arriving during
                            // expand can call cancel on it.
                            this.expandBuilder = expandBuilder;
                            if (expandBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descsResId);
                                String[] trackTypes = resources.getStringArray(typesResId);
                                expandBuilder.description = playlistInput.description;
                                expandBuilder.imageUri = playlistInput.imageUri;
                                expandBuilder.author = playlistInput.author;
                                expandBuilder.genre = playlistInput.genre;
                                playlistOutput = expandBuilder.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            } else {
                                playlistOutput = null;
                            }
                        } else {
                            playlistOutput = null;
                        }
                    } else {
                        playlistOutput = null;
                    }
                    // Tested first, so a cancel during expand is reported as cancellation even if
                    // expand still returned a playlist.
                    if (this.expandBuilder != null && this.expandBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlistOutput != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlistOutput);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.example.Ipankfullalbumoffline2020.Audioplayer_1599964743_a94bfdbd55.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlistOutput;
                        expandedIntent.putExtra("com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.PLAYLIST_ID", playlistOutput.id);
                        broadcaster.sendBroadcast(expandedIntent);
                        // Runs only after the expanded broadcast, so receivers learn of the
                        // expansion before any save result.
                        if (saveAfterExpanding) {
                            savePlaylist(playlistOutput, saveAtFileName);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither file name nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.example.Ipankfullalbumoffline2020.Audioplayer_1599964743_a94bfdbd55.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself; a null currentPlaylist or missing name
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME"));
            } else if ("com.example.Ipankfullalbumoffline2020.Audioplayer_1599964743_a94bfdbd55.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, which lets CANCEL
     * interrupt work that onHandleIntent is still doing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        // True only for a non-null intent whose action is CANCEL; every other intent passes
        // straight to the queue.
        if (!(intent == null || (action = intent.getAction()) == null
                || !"com.example.Ipankfullalbumoffline2020.Audioplayer_1599964743_a94bfdbd55.PlaylistManager.action.CANCEL".equals(action))) {
            // Both the flag and the per-task flags are set because onHandleIntent checks the flag
            // between steps while the store and expander check their own state during their work.
            this.cancelled = true;
            Playlist.PlaylistStore playlistStore = this.playlistFile;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStore.TaskState.CANCELLED;
            }
            Playlist.PlaylistExpander playlistExpander = this.expandBuilder;
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Asks the service to stop; onDestroy then flags any store or expander still running.
            stopSelf();
        }
        // Every intent, CANCEL included, is still handed to IntentService so it is queued and its
        // start id tracked.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keeps the in-memory field and the persisted copy in step; the field feeds broadcasts and
     * onDestroy, the preference feeds the static helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String preferenceName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.example.Ipankfullalbumoffline2020.Audioplayer_1599964743_a94bfdbd55.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edits = prefs.edit();
            if (edits != null) {
                edits.putString(preferenceName, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it.
                edits.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.Ipankfullalbumoffline2020.Audioplayer_1599964743_a94bfdbd55.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Always carries the current status name, so receivers can tell cancellation, missing input
     * and I/O failure apart; file name and id are added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.example.Ipankfullalbumoffline2020.Audioplayer_1599964743_a94bfdbd55.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.example.Ipankfullalbumoffline2020.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns null when the load is cancelled, fails, or finds the file stale, missing or
     * unreadable. The stored status tells these cases apart, except that a cancelled store
     * records no new status here.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // A fresh store for every load, placed in the field so a CANCEL can reach it during read.
        this.playlistFile = new Playlist.PlaylistStore();
        if (this.playlistFile != null) {
            try {
                // Taken before the read, so time spent reading does not count toward the file's
                // age.
                long currentTime = System.currentTimeMillis();
                this.playlistFile.read(this, fileName);
                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
                    long fileAgeMillis = currentTime - this.playlistFile.timestamp;
                    // With maxAgeMillis zero or negative any timestamp is accepted; otherwise the
                    // age must lie between zero and the limit. For a one-day limit of 86,400,000
                    // ms, a file written two hours ago has age 7,200,000 and is FRESH, while one
                    // dated in the future has negative age and is STALE.
                    if (maxAgeMillis <= 0 || !(fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                        playlist = this.playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Used both by SAVE and by EXPAND with save-after-expanding; the result is reported only by
     * broadcast.
     */
    private void savePlaylist(Playlist playlist,
                              String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // Needed on the expand path too, because onDestroy leaves the store alone only while the
        // status is SAVING.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any previous store in the field, so a later CANCEL flags this writing store.
        this.playlistFile = new Playlist.PlaylistStore(playlist);
        if (this.playlistFile != null) {
            try {
                this.playlistFile.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }
}
