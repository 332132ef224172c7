/*
 * An IntentService that loads, expands and saves the playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus twice: in the volatile status field, which the broadcasts read, and in private
 * SharedPreferences, which readStatus and the is* helpers read from any component. The static
 * currentPlaylist carries the playlist between intents. A load, or setCurrentPlaylist, must
 * therefore come before an expand or a save. A cancel is handled in onStartCommand on the main
 * thread. It sets flags and cancels the live store or expander, and the worker checks these after
 * each step.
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

public class Audioplayer_1602270120_f72acf3ae7_PlaylistManager extends IntentService {

    /**
     * Name of the preferences file that holds the single STATUS key. setStatus writes it and
     * readStatus reads it, so the last status outlives this service instance.
     */
    private static final String PREFS_NAME = "com.exampleapps.Ipankfullalbumoffline2020.Audioplayer_1602270120_f72acf3ae7.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * Default maximum playlist age for ACTION_LOAD when the intent has no max-age extra: 86400000
     * ms is 24 hours.
     */
    private static final long LIFETIME_IN_MILLISECS = 86400000L;

    private static final String ACTION_LOAD = "com.exampleapps.Ipankfullalbumoffline2020.Audioplayer_1602270120_f72acf3ae7.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.exampleapps.Ipankfullalbumoffline2020.Audioplayer_1602270120_f72acf3ae7.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.exampleapps.Ipankfullalbumoffline2020.Audioplayer_1602270120_f72acf3ae7.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.exampleapps.Ipankfullalbumoffline2020.Audioplayer_1602270120_f72acf3ae7.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.exampleapps.Ipankfullalbumoffline2020.Audioplayer_1602270120_f72acf3ae7.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.exampleapps.Ipankfullalbumoffline2020.Audioplayer_1602270120_f72acf3ae7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.exampleapps.Ipankfullalbumoffline2020.Audioplayer_1602270120_f72acf3ae7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.exampleapps.Ipankfullalbumoffline2020.Audioplayer_1602270120_f72acf3ae7.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.exampleapps.Ipankfullalbumoffline2020.Audioplayer_1602270120_f72acf3ae7.PlaylistManager.broadcast.ERROR";

    /**
     * These extra keys use a shorter prefix than the action and broadcast names, so a receiver
     * must read extras by these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.exampleapps.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.exampleapps.Ipankfullalbumoffline2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.exampleapps.Ipankfullalbumoffline2020.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.exampleapps.Ipankfullalbumoffline2020.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.exampleapps.Ipankfullalbumoffline2020.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.exampleapps.Ipankfullalbumoffline2020.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampleapps.Ipankfullalbumoffline2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampleapps.Ipankfullalbumoffline2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampleapps.Ipankfullalbumoffline2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Set from onStartCommand on the main thread and read by the worker thread, hence volatile.
     * Once set to true, it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The store and expander that are in flight are kept in fields so that onStartCommand and
     * onDestroy can cancel them from the main thread while the worker is using them.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared across service instances and with callers through getCurrentPlaylist
     * and setCurrentPlaylist. Both the expand and save actions work on whatever it holds.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1602270120_f72acf3ae7_PlaylistManager() {
        super("Audioplayer_1602270120_f72acf3ae7_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException for a name
     * that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(preferences != null) {
            if(preferences.contains(PREF_KEY_STATUS)) {
                result = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age, so a load started
     * from this intent never ends as STALE. The 24-hour default applies only to load intents built
     * without this extra.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1602270120_f72acf3ae7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Equal to PREFS_NAME followed by a dot, and the common start of every action and broadcast
     * name. It is not the prefix of the extra keys.
     */
    public static String getPackagePrefix() {
        return "com.exampleapps.Ipankfullalbumoffline2020.Audioplayer_1602270120_f72acf3ae7.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the instance field. They therefore work from
     * any component, even when the service is not running, and they report the last status
     * written.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return current == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses broadcastManager, so it must be set here before onHandleIntent
        // runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String fileOrPlaylistId;
        if(intent != null) {
            action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // The status is set before any work so that isLoadingOrExpanding already reports
                // true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                fileOrPlaylistId = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, LIFETIME_IN_MILLISECS);
                if(fileOrPlaylistId != null && !"".equals(fileOrPlaylistId)) {
                    Playlist playlist = loadPlaylist(fileOrPlaylistId, maxAge);
                    // A cancel can reach the service at three points: the flag, the store
                    // cancelled by onStartCommand or onDestroy, or a cancelled expander. Any one
                    // of them turns the result into CANCELLED_LOADING, even if a playlist was
                    // read.
                    if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileOrPlaylistId, null);
                    } else {
                        // When the playlist is null, loadPlaylist has already recorded why
                        // (NOT_FOUND, STALE or ERROR_LOADING). That status goes out as
                        // EXTRA_STATUS so receivers can tell the cases apart.
                        if(playlist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, fileOrPlaylistId);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            if(playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast so that a
                                // receiver calling getCurrentPlaylist sees the new playlist. The
                                // status stays FRESH, as set in loadPlaylist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, fileOrPlaylistId);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                } else {
                    // A missing or empty file name is rejected without touching storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileOrPlaylistId, null);
                }
            } else {
                if(ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // The expand action works on the playlist already loaded. With none, it ends
                    // as ERROR_EXPANDING and the error broadcast carries neither a file name nor
                    // an id.
                    Playlist playlist = currentPlaylist;
                    if(playlist != null) {
                        fileOrPlaylistId = playlist.id;
                        // All four resource ids must be supplied. A missing one stays 0, and
                        // getStringArray throws Resources.NotFoundException for it, which this
                        // method does not catch.
                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String fileName = intent.getStringExtra(EXTRA_FILENAME);
                        // An empty file name turns off the save that follows the expand. A null
                        // file name passes this test, but savePlaylist then reports ERROR_SAVING.
                        boolean saveAfterExpanding = !("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        Playlist expanded = null;
                        if(cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                        } else if(playlist == null) {

                        } else {
                            Resources resources = getResources();
                            if(resources != null) {
                                // The expander is stored in the field before expand runs so that a
                                // cancel from the main thread can reach it mid-expansion. The
                                // metadata is copied from the loaded playlist, and the four arrays
                                // supply the tracks.
                                playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if(playlistBuilder != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlistBuilder.imageUri = playlist.imageUri;
                                    playlistBuilder.author = playlist.author;
                                    playlistBuilder.description = playlist.description;
                                    playlistBuilder.genre = playlist.genre;
                                    expanded = playlistBuilder.expand(files, titles, descriptions, trackTypes).getPlaylist();
                                }
                            }
                        }
                        // A cancelled expander takes precedence over the result, so a partially
                        // expanded playlist is never published.
                        if(playlistBuilder != null && playlistBuilder.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, fileOrPlaylistId);
                        } else if(!cancelled) {
                            if(expanded == null) {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, fileOrPlaylistId);
                            } else {
                                setStatus(PlaylistStatus.EXPANDED);
                                // AudioService is told first. currentPlaylist is then replaced by
                                // the expanded playlist before the broadcast, so receivers read
                                // the expanded version.
                                AudioService.onPlaylistExpanded(expanded);
                                if(expanded != null) {
                                    Intent broadcast = new Intent();
                                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    currentPlaylist = expanded;
                                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                    broadcastManager.sendBroadcast(broadcast);
                                }
                                // The status moves from EXPANDED to SAVING, then to SAVED or
                                // ERROR_SAVING. The save sends its own PLAYLIST_SAVED or ERROR
                                // broadcast after PLAYLIST_EXPANDED.
                                if(saveAfterExpanding) {
                                    savePlaylist(expanded, fileName);
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else {
                    if(ACTION_SAVE.equals(action)) {
                        // The save action writes currentPlaylist. If nothing is loaded, or the
                        // file name is null or empty, savePlaylist sets ERROR_SAVING and
                        // broadcasts an error.
                        setStatus(PlaylistStatus.SAVING);
                        Playlist playlist = currentPlaylist;
                        String fileName = intent.getStringExtra(EXTRA_FILENAME);
                        savePlaylist(playlist, fileName);
                    } else {
                        // Cancelling already happened in onStartCommand when this intent arrived,
                        // so nothing is left to do on the worker thread.
                        if(ACTION_CANCEL.equals(action)) {

                        }
                    }
                }
            }
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so a cancel acts at once
     * on the running load or expand instead of waiting behind it. stopSelf leads to onDestroy,
     * which repeats the cancelling for tasks still pending or running.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStore.TaskState.CANCELLED;
                }
                if(playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The store is left alone while SAVING, so a write in progress is not cancelled by
        // shutdown. An expander that is pending or running is always cancelled.
        if(status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistStore.TaskState.CANCELLED;
        }
        if(playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * A new store replaces playlistLoader on each call so that cancelling targets this read. The
     * age is measured from the moment of the request. For example, with maxAge 86400000 and a
     * timestamp two hours old, the age is 7200000 and the result is FRESH. A timestamp in the
     * future gives a negative age, which is STALE unless maxAge is 0 or less.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        playlistLoader = new Playlist.PlaylistStore();
        if(playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.read(this, fileName);
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // a non-positive max age accepts a playlist of any age
                    if(maxAge <= 0 || age >= 0 && age <= maxAge) {
                        Playlist playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before the caller sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // On rejection, the error broadcast carries the file name only if it is non-null, because
        // broadcastError skips null values.
        if(playlist == null
                || fileName == null
                || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The store wrapping the playlist replaces playlistLoader. onDestroy checks for SAVING
        // before cancelling playlistLoader, so this write is not cancelled by shutdown.
        playlistLoader = new Playlist.PlaylistStore(playlist);
        if(playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.write(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field feeds EXTRA_STATUS in broadcasts, and the preferences feed readStatus. Both must
     * change together, so every status change goes through here.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        writeStatus(PREF_KEY_STATUS, value);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the next step
                // runs or a broadcast is sent, and a receiver calling readStatus sees it.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the error status before calling. A
     * file name or playlist id that is null is left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
