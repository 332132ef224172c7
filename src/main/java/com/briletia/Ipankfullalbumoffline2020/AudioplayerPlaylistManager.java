/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time: loading a
 * stored playlist, expanding the current playlist with tracks from string-array resources, and
 * saving it. Results go out as local broadcasts, and AudioService is also told directly about
 * loaded and expanded playlists. The current playlist sits in a static field, so a load or expand
 * feeds later expand and save requests. Each status change is written to SharedPreferences so the
 * static helpers can read it from other components. Cancel requests are handled in onStartCommand
 * on the main thread; they set flags that onHandleIntent checks after a load or expansion returns.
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

public class AudioplayerPlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by every instance of this service. It is replaced only after a
	 * successful load or expansion, or through setCurrentPlaylist, and it is read by expand and
	 * save.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and set the cancel
	 * state on this object and the expander while onHandleIntent is using them on the worker
	 * thread.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * In-memory copy of the status that setStatus also persists; broadcastError and the not-loaded
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared in this class, so it affects every intent
	 * this instance handles afterwards.
	 */
	private volatile boolean cancelled;

	public AudioplayerPlaylistManager() {
		super("Audioplayer_1598483020_3651f17368_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 switches off the staleness check in loadPlaylist, because that check
		// requires maxAge > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. On a
	 * cancelled read the status is left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// The store is put in the field before reading so that a cancel on the main thread can
		// mark it mid-read. Age example: with maxAge 86400000 and a store timestamp 90000000 ms
		// old, the file is STALE. A timestamp 1000 ms in the future gives age -1000, which is also
		// STALE.
		Playlist playlist = null;
		this.playlistStore = new Playlist.PlaylistStore();
		if (null != this.playlistStore) {
			try {
				// The time is taken before the read, so the time spent reading does not add to the
				// file's age.
				final long timeNow = System.currentTimeMillis();

				this.playlistStore.read(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					final long age = timeNow - playlistStore.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// file is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						// generate a Playlist object from PlaylistStore
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears about the playlist before onHandleIntent sends the
						// loaded broadcast and updates currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN if no status was ever stored; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {

			if (prefs.contains(STATUS)) {
				String value = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(value);
			}
		}
		return status;
	}

	public static String getPackagePrefix() {
		return "com.briletia.Ipankfullalbumoffline2020.Audioplayer_1598483020_3651f17368.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		AudioplayerPlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
	 * an error broadcast; a write that throws IOException ends the same way.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean hasSaved = false;
		if (null != playlist && null != filename && false == "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistStore = new Playlist.PlaylistStore(playlist);
			if (null == this.playlistStore) {
				return;
			}
			try {
				this.playlistStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				hasSaved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!hasSaved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Status must be set before broadcastError, which reads it to fill EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		putStatus(STATUS, this.status);
	}

	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String name, PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(
				AudioplayerPlaylistManager.PREFS_NAME,
				Context.MODE_PRIVATE);
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(name, status.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String id) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (null != id)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any intent is handled, and every broadcast
		// helper relies on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// cancel any operations in progress
		if (null != this.playlistStore && status != PlaylistStatus.SAVING) {
			if (this.playlistStore.isPending() || this.playlistStore.isRunning()) {
				this.playlistStore.state = Playlist.PlaylistStore.TaskState.CANCELLED;
			}
		}
		
		if (null != this.expander) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							DEFAULT_MAX_AGE_MILLISECS);
				if (null != filename && false == "".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of three cancel signals wins over a result: the instance flag, the store
					// marked cancelled mid-read, or an expander left cancelled.
					if (cancelled || ((null != playlistStore && playlistStore.isCancelled()) || (null != expander && expander.isCancelled()))) {
						// load cancelled before it could be completed
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != playlist) {
						// successfully loaded a playlist from file
						// - broadcast a message that playlist loading is complete
						if (null != playlist) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager
									.sendBroadcast(broadcastIntent);
						}
					} else {
						// could not load playlist from file
						// - broadcast a message that playlist loading failed
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status holds whatever loadPlaylist last set, such as STALE,
						// NOT_FOUND or ERROR_LOADING, or LOADING if nothing changed it.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager
								.sendBroadcast(broadcastIntent);
					}
				} else {
					// no filename specified to load playlist data from
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (null != playlist) {

					// make a local copy of the id of the playlist being processed
					// so that it can be used after expansion and included
					// if needed in error or cancel messages
					// Kept because playlist is later reassigned to null or to the expanded result.
					final String id = playlist.id;

					// extract arguments from the Intent passed to this Service
					final int mediaFilesResourceId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int mediaTitlesResourceId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int mediaDescriptionsResourceId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int mediaTrackTypesResourceId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the save flag set
					// savePlaylist later reports ERROR_SAVING.
					final boolean save = false == "".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					final String[] files;
					final String[] titles;
					final String[] descriptions;
					final String[] trackTypes;

					// This is a cancel that arrived before this intent started. Setting playlist
					// to null here, together with the !cancelled test below, keeps a second error
					// broadcast from being sent.
					if (cancelled) {
						// expansion cancelled prior to any expansion occuring
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
					} else if (null != playlist) {
						final Resources resources = getResources();
						if (null != resources) {
							// Stored in the field before expand runs so that a cancel request can
							// call cancel on it during expansion.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (null != this.expander) {
								files = resources.getStringArray(mediaFilesResourceId);
								titles = resources.getStringArray(mediaTitlesResourceId);
								descriptions = resources.getStringArray(mediaDescriptionsResourceId);
								trackTypes = resources.getStringArray(mediaTrackTypesResourceId);

								// Carries the current playlist's metadata into the expander, which
								// takes only the id and name in its constructor.
								this.expander.author = playlist.author;
								this.expander.imageUri = playlist.imageUri;
								this.expander.description = playlist.description;
								this.expander.createdTime = playlist.createdTime;

								// expand the current playlist with the tracks
								// listed in the given resource arrays
								playlist = expander
										.expand(files, titles, descriptions, trackTypes)
										.getPlaylist();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// A cancel during expansion takes priority over any result, and uses the id
					// saved before playlist was replaced.
					if (null != this.expander && this.expander.isCancelled()) {
						// processing cancelled during expansion
						// - broadcast a message that playlist expansion was
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (null != playlist) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);

						if (null != playlist) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// goes out, so receivers that call getCurrentPlaylist see the new
							// playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager
									.sendBroadcast(broadcastIntent);
						}

						// save the expanded playlist if requested
						if (save) {
							// The save runs after the expanded broadcast, so status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						// playlist could not be successfully expanded
						// - broadcast a message that playlist expansion failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// no playlist loaded to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is no id, so the error broadcast carries
					// neither a filename nor an id.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again itself, and that later call is the one that
				// matters when the arguments are valid.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			// cancellation is handled in onStartCommand()
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_PROCESSING.equals(action)) {
				// set instance fields and request service to stop
				// - onHandleIntent() will handle the act of processing
				// canceling and broadcasting appropriately
				this.cancelled = true;
				// As in onDestroy, a running save is allowed to finish.
				if (null != this.playlistStore && status != PlaylistStatus.SAVING) {
					this.playlistStore.state = Playlist.PlaylistStore.TaskState.CANCELLED;
				}
				if (null != this.expander) {
					this.expander.cancel();
				}
				// Stopping the service also leads to onDestroy, which repeats the cancel marking
				// for anything still pending or running.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	static final String EXTRA_FILENAME = "com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Action names are built by appending a suffix to the shared prefix, so they differ only in
	 * that suffix.
	 */
	static final String ACTION_LOAD_PLAYLIST = getPackagePrefix()
			+ "action.LOAD";
	static final String ACTION_EXPAND_PLAYLIST = getPackagePrefix()
			+ "action.EXPAND";
	static final String ACTION_CANCEL_PROCESSING = getPackagePrefix()
			+ "action.CANCEL";
	static final String ACTION_SAVE_PLAYLIST = getPackagePrefix()
			+ "action.SAVE";
	static final String ACTION_PLAYLIST_LOADED = getPackagePrefix()
			+ "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = getPackagePrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = getPackagePrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = getPackagePrefix()
			+ "broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_ERROR = getPackagePrefix()
			+ "broadcast.ERROR";
	static final String EXTRA_FILES_RES_ID = "com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.briletia.Ipankfullalbumoffline2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * The prefix minus its last character, which is the trailing dot, so the preferences name
	 * shares the actions' prefix without the separator.
	 */
	static final String PREFS_NAME = getPackagePrefix().substring(0, getPackagePrefix().length()-1);
	/**
	 * Preference key for the persisted status, written by setStatus and read by readStatus.
	 */
	static final String STATUS = "STATUS";
}
