/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast that carries the status name, filename or
 * playlist id as extras. A loaded or expanded playlist becomes the static current playlist, which
 * later EXPAND and SAVE intents read, so a load or a setCurrentPlaylist call must come first. Each
 * status change is kept in a volatile field and also committed to private shared preferences,
 * where the static readStatus helpers let other components check progress. A CANCEL intent is
 * caught in onStartCommand on the main thread; it flags the running store or expander as cancelled
 * and stops the service, and the worker checks those flags before it reports.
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

public class Audioplayer_1599124963_4e19fe5358_PlaylistManager extends IntentService {
	private static final String INTENT_PREFIX = "com.briletia.Ipankfullalbumoffline2020.Audioplayer_1599124963_4e19fe5358.PlaylistManager.";
	private static final String PREFS_NAME = "com.briletia.Ipankfullalbumoffline2020.Audioplayer_1599124963_4e19fe5358.PlaylistManager";
	private static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";
	private static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = "com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME";
	/**
	 * One day: 1000 ms × 60 × 60 × 24 = 86,400,000 ms, used when a LOAD intent carries no max-age
	 * extra.
	 */
	public static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_ACTION_PREFIX = INTENT_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These volatile fields are written from the main thread by onStartCommand and onDestroy while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	
	public Audioplayer_1599124963_4e19fe5358_PlaylistManager() {
		super("Audioplayer_1599124963_4e19fe5358_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1599124963_4e19fe5358_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a file of any age loads.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The store task is left alone while the status is SAVING, so a save in progress is not cut
	 * short; a pending or running expansion is cancelled either way.
	 */
	@Override
	public void onDestroy() {
		//Stop any PlaylistStore or PlaylistExpander that have been started
		 if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning()))
			 fileTask.state = Playlist.PlaylistStore.TaskState.CANCELLED;
		
		 if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
			 expandTask.cancel();
		 
		 super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				
				// A null or empty filename skips the read and reports ERROR_LOADING.
				if (filename != null && ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
					// Any cancel flag set during the read wins over the result: the playlist is
					// dropped and CANCELLED_LOADING is broadcast instead.
					if (!cancelled && (fileTask == null || !fileTask.isCancelled())
							&& (expandTask == null || !expandTask.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast goes out, so receivers that call
								// getCurrentPlaylist see the new playlist.
								setCurrentPlaylist(playlist);
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
							
							return;
						} else {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is the reason set by loadPlaylist: NOT_FOUND, STALE
							// or ERROR_LOADING.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
							return;
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist held in the static field; if there is none, it
				// reports ERROR_EXPANDING with no playlist id.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					final String oldPlaylistId = oldPlaylist.id;
					// Each ID defaults to 0 when the extra is absent; the four arrays are passed
					// to expand in this order.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the save, but a null one still passes here, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ! "".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist playlist = null;
					if (!cancelled) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before expanding, so a CANCEL handled in
							// onStartCommand can reach this expander while it runs.
							expandTask = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expandTask == null) {
								playlist = null;
							} else {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The volatile field is read once into a local, and every later
								// step uses that one reference.
								Playlist.PlaylistExpander expandTask = Audioplayer_1599124963_4e19fe5358_PlaylistManager.this.expandTask;
								// Carries the old playlist's metadata over, so only the track list
								// comes from the resource arrays.
								expandTask.description = oldPlaylist.description;
								expandTask.imageUri = oldPlaylist.imageUri;
								expandTask.category = oldPlaylist.category;
								expandTask.options = oldPlaylist.options;
								playlist = expandTask.expand(files,
												titles,
												descriptions,
												trackTypes).getPlaylist();
							}
						}
					} else {
						// No return here: the checks below still run after a cancellation, and
						// report no second error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					
					// Catches a cancel that arrived during expand(); the expanded playlist is then
					// discarded and CANCELLED_EXPANDING is reported.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first, then listeners get the broadcast, then
							// the optional save runs and sends its own SAVED or error broadcast.
							AudioService.onPlaylistExpanded(playlist);
							
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static current playlist holds; if it is null, savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread for every start, so a CANCEL takes effect even while the worker is
	 * busy with an earlier intent; every intent, CANCEL included, still goes to super and is
	 * queued for onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is never cleared here, so once a CANCEL arrives, later LOAD and EXPAND
				// intents on this instance report cancellation.
				cancelled = true;
				if (fileTask != null)
					fileTask.state = Playlist.PlaylistStore.TaskState.CANCELLED;
				if (expandTask != null)
					expandTask.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns a playlist only when the read succeeds and the file passes the age check; every
	 * other path returns null and leaves the reason in status, which stays LOADING for a read that
	 * was cancelled without failing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in the field so that onStartCommand and onDestroy can cancel this read.
		fileTask = new Playlist.PlaylistStore();
		if (fileTask != null) {
			try {
				// The time is taken before the read, so the read's own duration does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				fileTask.read(this, filename);
				if (fileTask.isCancelled() || fileTask.hasFailed()) {
					playlist = null;
					if (fileTask.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					final long age = now - fileTask.timestamp;
					// With the one-day default, a file stamped 25 hours ago has an age of
					// 90,000,000 ms, which is over 86,400,000, so it is STALE; a timestamp in the
					// future gives a negative age and is also STALE.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = fileTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from write falls through to
	 * ERROR_SAVING plus an error broadcast; only a successful write returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistStore(playlist);
			if (fileTask == null) {
				return;
			} else {
				try {
					// Save the playlist
					fileTask.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		//Only get to here if an error occurred
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates both the in-memory status that broadcasts carry and the stored copy that readStatus
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * commit() writes synchronously, so the stored status is current before the worker takes its
	 * next step.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private static final String STATUS = "STATUS";
	/**
	 * Returns UNKNOWN when no status has been stored yet or no preferences are available.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These checks read the stored status, so they work from any context without a reference to
	 * the running service.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return INTENT_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
}
