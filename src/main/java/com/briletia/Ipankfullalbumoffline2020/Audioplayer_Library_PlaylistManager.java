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
 * Handles load, expand, save and cancel requests one at a time on the IntentService worker thread.
 * Results go out as local broadcasts. The status is persisted to shared preferences so other
 * components can query it through the static helpers.
 */
public class Audioplayer_Library_PlaylistManager extends IntentService {

	// Intent actions
	private static final String ACTION_PREFIX =
			"com.example.albumoffline.Audioplayer_1599125366_e14619ebfe.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Global broadcast actions
	private static final String BROADCAST_PREFIX =
			"com.example.albumoffline.Audioplayer_1599125366_e14619ebfe.PlaylistManager.";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
	
	// Intent extras
	private static final String EXTRA_BASE = "com.example.albumoffline.PlaylistManager";
	static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";

	// Preferences
	private static final String PREFS_NAME = "com.example.albumoffline.Audioplayer_1599125366_e14619ebfe.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Used only when a load intent lacks EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS;

	// Statics
	private static Playlist currentPlaylist = null;  // Current playlist, shared with the rest of the app
	static Playlist getCurrentPlaylist() {return currentPlaylist;}
	static void setCurrentPlaylist(Playlist p) {currentPlaylist = p;}
	
	/**
	 * Mirrors the persisted status. It is volatile because onStartCommand and onDestroy run on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Helpers
	private volatile Playlist.PlaylistStore playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_Library_PlaylistManager() {
		super("Audioplayer_1599125366_e14619ebfe_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Obtain a broadcast manager instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a job that
		// is already running. Nothing here resets cancelled, so later loads and expands handled by
		// this instance also report as cancelled.
		if (intent != null) {
			// Set cancelled if the incoming intent is ACTION_CANCEL.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				// Cancel any playlist read or write.
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistStore.TaskState.CANCELLED;
				}
				// Stop any in-progress playlist expansion tasks.
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Stop any in-progress file load/save tasks.
		if (status != PlaylistStatus.SAVING 
				&& playlistFile != null 
				&& (playlistFile.isRunning())) {
			// Reads and writes are cancelled only while status is not SAVING, so a save in
			// progress is left to finish.
			playlistFile.state = Playlist.PlaylistStore.TaskState.CANCELLED;
		}
		// Stop any in-progress playlist expansion tasks.
		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD, 
				null, 
				context, 
				Audioplayer_Library_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a stored playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is missing, stale, unreadable, cancelled or in error. If the
	 * store reports cancellation right after open, status is left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist p = null;
		
		playlistFile = new Playlist.PlaylistStore();
		if (playlistFile != null) {
	        
	        try {
	        	long now = System.currentTimeMillis();
	        	playlistFile.read(this, filename);
	    	   	if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
	    	   		// Use this playlist if it is not too old. If maxAge
	    	   		// is 0 or negative, allow it regardless of age.
	            	long age = now - playlistFile.timestamp;
	            	// A negative age means the file's timestamp lies in the future, and such a
	            	// file is treated as stale. With maxAge 86,400,000 (one day), a file written
	            	// 25 hours ago has an age of 90,000,000 and is STALE.
	            	if (maxAge <= 0 || (age > -1 && age <= maxAge)) {
	        			p = playlistFile.toPlaylist(this);
	        			setStatus(PlaylistStatus.FRESH);
	            		// Make the current playlist available to AudioService.
	            		AudioService.onPlaylistLoaded(p);
	            	} else {
	        			setStatus(PlaylistStatus.STALE);
	            	}
	    	   	} else if (playlistFile.hasFailed()) {
	    	   		setStatus(PlaylistStatus.ERROR_LOADING);
	    	   	}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		
		return p;
	}
	
	/**
	 * Reads the persisted value, so this works from any component. It returns UNKNOWN if no status
	 * was ever written.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			s = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Return an indication of whether an app-wide playlist is currently being 
	 * expanded.
	 * 
	 * @return true if the PlaylistManager is expanding a playlist, false otherwise
	 */
	static boolean isExpanding(ContextWrapper ctx) {
        if (readStatus(ctx) == PlaylistStatus.EXPANDING) {
        	return true;
        } else {
        	return false;
        }
	}
	
	/**
	 * Return an indication of whether an app-wide playlist is currently being 
	 * loaded.
	 * 
	 * @return true if the PlaylistManager is loading or expanding a playlist, false otherwise
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
        if (status == PlaylistStatus.LOADING
        		|| status == PlaylistStatus.EXPANDING) {
        	return true;
        } else {
        	return false;
        }
	}

	/**
	 * Return an indication of whether an app-wide playlist is currently being 
	 * saved.
	 * 
	 * @return true if the PlaylistManager is saving or expanding a playlist, 
	 * 			false otherwise
	 */
	static boolean isSaving(ContextWrapper ctx) {
		// EXPANDING counts as saving because an expand request may save its result.
		PlaylistStatus status = readStatus(ctx);
		// An expanded playlist may be saved right after expanding.
        if (status == PlaylistStatus.SAVING
        		|| status == PlaylistStatus.EXPANDING) {
        	return true;
        } else {
        	return false;
        }
	}
	
	/**
	 * Write and commit the specified PlaylistStatus value to SharedPreferences.
	 * 
	 * @param s the value to write
	 */
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		// The commit is synchronous, so a readStatus call made after setStatus returns sees the
		// new value.
		writeStatusPref(PREF_STATUS, s);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
		        // Set the loading flag as soon as possible.
				setStatus(PlaylistStatus.LOADING);
		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // If the extra is missing, playlists up to one day old are accepted.
		        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
		        if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(filename, null);
		        } else {
		        	Playlist p = loadPlaylist(filename, maxAge);
		            // Stop right away if a cancellation was requested.
		            if (cancelled || 
		            		(playlistFile != null && playlistFile.isCancelled())
		            		|| (expander != null && expander.isCancelled())) {
						// Cancellation wins over a completed load, and the playlist just read is
						// discarded. loadPlaylist may already have handed it to AudioService.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
			        	broadcastError(filename, null);
				        return;
		            }
		        	if (p != null) {
		        		// Success. Broadcast that the current playlist is ready.
			            if (p != null) {
			            	// Initialize a broadcast intent.
			            	Intent i = new Intent();
			        		i.setAction(BROADCAST_PLAYLIST_LOADED);
			        		i.addCategory(Intent.CATEGORY_DEFAULT);
			        		// Set before broadcasting so receivers calling getCurrentPlaylist see
			        		// the new playlist.
			        		currentPlaylist = p;
			        		i.putExtra(EXTRA_FILENAME, filename);
			        		i.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
			        		
			        		// Broadcast the result.
			            	this.broadcastManager.sendBroadcast(i);
			            }
		        	} else {
		            	// Initialize a broadcast intent.
		            	Intent i = new Intent();
		        		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        		i.addCategory(Intent.CATEGORY_DEFAULT);
		        		// Carries NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist, or
		        		// LOADING if nothing changed it.
		        		i.putExtra(EXTRA_STATUS, status.name());
		        		i.putExtra(EXTRA_FILENAME, filename);
		        		
		        		// Broadcast the result.
		            	this.broadcastManager.sendBroadcast(i);
		        	}
		        }
			} else if (ACTION_EXPAND.equals(action)) {
		        // Set the expanding flag as soon as possible.
				setStatus(PlaylistStatus.EXPANDING);
		        
		        // Player playlist is needed for expansion. Stop right away if not available.
		        final Playlist basePlaylist = currentPlaylist;
		        // Expansion works on whatever playlist an earlier load or setCurrentPlaylist left
		        // in place.
		        if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
		        	return;
		        }
		        
		        // Read the expected Intent extras. 
	        	final String playlistId = basePlaylist.id;
		        // All four resource extras must be supplied. A missing one leaves 0, for which
		        // getStringArray throws Resources.NotFoundException.
		        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        // A null filename still lets save be true, and savePlaylist then reports
		        // ERROR_SAVING.
		        final String filename = intent.getStringExtra(EXTRA_FILENAME);

		        // Expand the player playlist, save it and broadcast a response.
		        boolean save = 
		        		!"".equals(filename) 
		        		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        Playlist p = null;
		        
		        // Stop right away if a cancellation was requested.
	            if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, basePlaylist.id);
		        } else if (basePlaylist != null) {
		        	Resources r = getResources();
					if (r != null) {
						// Expand the player playlist.
						this.expander = new Playlist.PlaylistExpander(
								basePlaylist.id,
								basePlaylist.name);
						if (this.expander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							
							// Transfer the initialization fields from the base playlist.
							expander.description = basePlaylist.description;
							expander.album = basePlaylist.album;
							expander.artist = basePlaylist.artist;
							expander.imageUri = basePlaylist.imageUri;
							
							p = expander.expand(files, titles, 
															 descriptions, trackTypes).getPlaylist();
						}
					}
		        }
	            
	            // If the expansion task was cancelled, stop.
	            if (expander != null && expander.isCancelled()) {
					// Checked after building, so a cancel during expansion discards the result
					// even if the build completed.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, playlistId);
		        } else if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
	        		// Make the current playlist available to AudioService.
	        		AudioService.onPlaylistExpanded(p);
		        	
		            if (p != null) {
		            	// Initialize a broadcast intent.
		            	Intent i = new Intent();
		        		i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		        		i.addCategory(Intent.CATEGORY_DEFAULT);
		        		// Later expand or save requests start from this expanded playlist.
		        		currentPlaylist = p;
			        	// Store the playlist ID.
		        		i.putExtra(EXTRA_PLAYLIST_ID, p.id);
		        		
		        		// Broadcast the result.
		            	this.broadcastManager.sendBroadcast(i);
		            }
		        	// Runs after the expanded broadcast, so receivers see EXPANDED before SAVED or
		        	// an error. Status moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
		        	if (save) {
		        		savePlaylist(p, filename);
		        	}
		        } else if (!cancelled) {
		
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, playlistId);
		        }
			} else if (ACTION_SAVE.equals(action)) {
		        // Set the saving flag as soon as possible.
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current when the request is handled. If no playlist is
				// current, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * A null playlist or a null or empty filename reports ERROR_SAVING without touching storage.
	 * Otherwise the outcome is SAVED with a saved broadcast, or ERROR_SAVING with an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// Storing the writer here lets a cancel from onStartCommand reach this write.
			this.playlistFile = new Playlist.PlaylistStore(p);
			if (this.playlistFile == null) {
				return;
			}
			try {
				this.playlistFile.write(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Error case.
			this.setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
		}
	}
	
	/**
	 * The filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
    	// Initialize a broadcast intent.
    	Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which phase failed, for example ERROR_LOADING or
		// CANCELLED_EXPANDING.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// Broadcast the error.
    	this.broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastSaved(String filename) {
    	// Initialize a broadcast intent.
    	Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		// Broadcast the report.
    	this.broadcastManager.sendBroadcast(i);
	}
	
	private void writeStatusPref(String key, PlaylistStatus val) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, val.name());
				// Commit changes synchronously.
				ed.commit();
			}
		}
	}
}
