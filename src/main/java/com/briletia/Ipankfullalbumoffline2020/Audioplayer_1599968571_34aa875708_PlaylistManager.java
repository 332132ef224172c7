/*
 * Runs playlist work on an IntentService worker thread, driven by LOAD, EXPAND, SAVE and CANCEL
 * action intents. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is* helpers.
 * Outcomes are reported as local broadcasts. A loaded or expanded playlist is kept in a static
 * field shared across service instances and is also handed to AudioService. CANCEL is handled in
 * onStartCommand on the main thread, which sets a volatile flag and cancels the active store or
 * expander; the worker checks these after each step. EXPAND and SAVE act on whatever the static
 * field holds, so they need a prior successful load, expand or setCurrentPlaylist call.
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

public class Audioplayer_1599968571_34aa875708_PlaylistManager extends IntentService {
   /**
    * The preferences file that setStatus writes and readStatus reads; both must use this same
    * name, with the status stored under the key "STATUS".
    */
   private static final String PREFERENCES_NAME = "com.sampledev.Ipankfullalbumoffline2020.Audioplayer_1599968571_34aa875708.PlaylistManager";
   /**
    * Static, so it outlives any single service instance between intents. It is set after a
    * successful load or expand and read by EXPAND and SAVE.
    */
   private static Playlist currentPlaylist;
   private LocalBroadcastManager broadcastManager;
   /**
    * The four volatile fields are shared between the worker thread (onHandleIntent) and the main
    * thread (onStartCommand, onDestroy).
    */
   private volatile Playlist.PlaylistStore loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set by CANCEL and never cleared in this class, so it stays true for the rest of this
    * instance's life.
    */
   private volatile boolean cancelled;
   private volatile PlaylistStatus status;

   /**
    * The in-memory status starts as UNKNOWN, while the preferences keep whatever an earlier
    * instance last persisted.
    */
   public Audioplayer_1599968571_34aa875708_PlaylistManager() {
      super("Audioplayer_1599968571_34aa875708_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * MAX_AGE 0 turns off the staleness check in loadPlaylist, which applies only when the limit is
    * above zero. An intent without this extra defaults to one day in onHandleIntent.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.sampledev.Ipankfullalbumoffline2020.Audioplayer_1599968571_34aa875708.PlaylistManager.action.LOAD", null, context, Audioplayer_1599968571_34aa875708_PlaylistManager.class);
      intent.putExtra("com.sampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.sampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns null when the file is stale, missing, unreadable, or when the store reports cancelled
    * or failed after open. In the cancelled case the status is left as the caller set it
    * (LOADING).
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistStore();
      if (this.loader != null) {
         try {
            // The time is taken before the read, so time spent reading does not count toward the
            // file's age.
            long now = System.currentTimeMillis();
            this.loader.read(this, filename);
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
               long age = now - this.loader.timestamp;
               // Example: with a one-day limit of 86,400,000 ms and a store timestamp 90,000,000
               // ms before now, age exceeds the limit, so the result is STALE. A negative age,
               // meaning a timestamp later than now, is also treated as stale.
               if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               playlist = this.loader.toPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService is told before onHandleIntent stores the playlist as current and
               // broadcasts it.
               AudioService.onPlaylistLoaded(playlist);
            } else if (this.loader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Missing preferences or a missing key yields UNKNOWN. A stored string that matches no enum
    * constant makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      if (preferences != null && preferences.contains("STATUS")) {
         status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   public static String getPreferencesName() {
      return PREFERENCES_NAME;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      // A null playlist or a null or empty filename fails before anything is written. The failure
      // is still reported with ERROR_SAVING and an error broadcast.
      if (playlist == null || filename == null || "".equals(filename)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
         return;
      }

      this.setStatus(PlaylistStatus.SAVING);
      // Replacing the loader here while the status is SAVING means onDestroy will leave this write
      // running rather than cancel it.
      this.loader = new Playlist.PlaylistStore(playlist);
      if (this.loader != null) {
         try {
            this.loader.write(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
         }
      }

   }

   /**
    * Keeps the field and the persisted value in step. broadcastError reads the field, so this must
    * run before any error broadcast.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      this.putStatus("STATUS", status);
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.sampledev.Ipankfullalbumoffline2020.Audioplayer_1599968571_34aa875708.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.sampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   private void putStatus(String preference, PlaylistStatus status) {
      SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString(preference, status.name());
            // commit() writes synchronously on the worker thread, so a readStatus call made right
            // afterwards sees the new value.
            editor.commit();
         }
      }

   }

   /**
    * The STATUS extra comes from the field, so the reported reason is whatever setStatus last
    * stored.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.sampledev.Ipankfullalbumoffline2020.Audioplayer_1599968571_34aa875708.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.sampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.STATUS", this.status.name());
      if (filename != null) {
         intent.putExtra("com.sampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME", filename);
      }

      if (playlistId != null) {
         intent.putExtra("com.sampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.EXPANDING;
   }

   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      // EXPANDING counts as loading here and as saving in isSaving, so both helpers return true
      // while an expand runs.
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Every broadcast helper uses this manager, so none of them can run before onCreate.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A running load is cancelled, but not while the status is SAVING, so an in-progress write
      // is left to finish.
      if (!PlaylistStatus.SAVING.equals(this.status) && this.loader != null && (this.loader.isRunning())) {
         this.loader.state = Playlist.PlaylistStore.TaskState.CANCELLED;
      }

      if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         String action = intent.getAction();
         Resources resources;
         if ("com.sampledev.Ipankfullalbumoffline2020.Audioplayer_1599968571_34aa875708.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.sampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME");
            long maxAgeMilliSecs = intent.getLongExtra("com.sampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
               // Three cancellation sources are checked. If none is set, a null playlist produces
               // PLAYLIST_NOT_LOADED carrying the status loadPlaylist left, such as STALE,
               // NOT_FOUND or ERROR_LOADING. If any is set, the status becomes CANCELLED_LOADING
               // and an error broadcast is sent.
               if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if (playlist != null) {
                     if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.sampledev.Ipankfullalbumoffline2020.Audioplayer_1599968571_34aa875708.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra("com.sampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.sampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                     }

                     return;
                  }

                  Intent broadcast = new Intent();
                  broadcast.setAction("com.sampledev.Ipankfullalbumoffline2020.Audioplayer_1599968571_34aa875708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcast.putExtra("com.sampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.STATUS", this.status.name());
                  broadcast.putExtra("com.sampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME", filename);
                  this.broadcastManager.sendBroadcast(broadcast);
                  return;
               }

               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(filename, null);
               return;
            }

            // Reached only when the filename extra is null or empty.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
         } else if ("com.sampledev.Ipankfullalbumoffline2020.Audioplayer_1599968571_34aa875708.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
               String playlistId = playlist.id;
               // The resource ids default to 0, which is not a valid resource, so callers must
               // supply all four ids for getStringArray to succeed.
               int resId_files = intent.getIntExtra("com.sampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.FILES_RES_ID", 0);
               int resId_titles = intent.getIntExtra("com.sampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.TITLES_RES_ID", 0);
               int resId_descriptions = intent.getIntExtra("com.sampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int resId_trackTypes = intent.getIntExtra("com.sampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.sampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME");
               // An empty filename disables saving. A null filename passes this check, but
               // savePlaylist then rejects it with ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.sampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               Playlist expandedPlaylist;
               // A CANCEL that arrives before expansion starts skips the expander entirely and
               // reports CANCELLED_EXPANDING at once.
               if (this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlist.id);
                  expandedPlaylist = null;
               } else if (playlist != null && (resources = this.getResources()) != null) {
                  this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                  if (this.expander != null) {
                     String[] filenames = resources.getStringArray(resId_files);
                     String[] titles = resources.getStringArray(resId_titles);
                     String[] descriptions = resources.getStringArray(resId_descriptions);
                     String[] trackTypes = resources.getStringArray(resId_trackTypes);
                     this.expander.description = playlist.description;
                     this.expander.author = playlist.author;
                     this.expander.imageUri = playlist.imageUri;
                     this.expander.genre = playlist.genre;
                     // The four arrays are handed over together, along with the metadata copied
                     // from the current playlist above, and the expander builds the expanded
                     // playlist from them.
                     expandedPlaylist = this.expander.expand(filenames, titles, descriptions, trackTypes).getPlaylist();
                  } else {
                     expandedPlaylist = null;
                  }
               } else {
                  expandedPlaylist = null;
               }

               // Cancellation during expansion takes priority over any result the expander
               // produced.
               if (this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if (expandedPlaylist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  if (expandedPlaylist != null) {
                     Intent broadcast = new Intent();
                     broadcast.setAction("com.sampledev.Ipankfullalbumoffline2020.Audioplayer_1599968571_34aa875708.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The expanded playlist becomes current before the broadcast and before the
                     // optional save, so a later SAVE writes this version.
                     setCurrentPlaylist(expandedPlaylist);
                     broadcast.putExtra("com.sampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                     this.broadcastManager.sendBroadcast(broadcast);
                  }

                  if (saveAfterExpanding) {
                     this.savePlaylist(expandedPlaylist, filename);
                  }
               } else if (!this.cancelled) {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if ("com.sampledev.Ipankfullalbumoffline2020.Audioplayer_1599968571_34aa875708.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE writes the static current playlist, not one carried in the intent.
            this.setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.sampledev.Ipankfullalbumoffline2020.PlaylistManager.extra.FILENAME");
            this.savePlaylist(getCurrentPlaylist(), filename);
         } else if ("com.sampledev.Ipankfullalbumoffline2020.Audioplayer_1599968571_34aa875708.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs on the main thread before the intent is queued, so cancellation takes effect
      // even while the worker is busy. stopSelf leads to onDestroy, which cancels the loader or
      // expander again if they are still active.
      if (intent != null && "com.sampledev.Ipankfullalbumoffline2020.Audioplayer_1599968571_34aa875708.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if (this.loader != null) {
            this.loader.state = Playlist.PlaylistStore.TaskState.CANCELLED;
         }

         if (this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it when it
      // arrives.
      return super.onStartCommand(intent, flags, startId);
   }
}
