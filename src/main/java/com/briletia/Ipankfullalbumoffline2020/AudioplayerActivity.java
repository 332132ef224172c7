/*
 * Shows the album's tracks in a list, plays a tapped track and offers cache actions for the
 * current track. onCreate registers a local receiver for playlist and cache broadcasts, starts and
 * binds AudioCacheService, and asks AudioplayerPlaylistManager to load the playlist file. A
 * NOT_LOADED reply makes it expand the album's resource arrays into a new playlist instead.
 * Playing goes through Downloader.resolve, and the resolve callback starts AudioService. cacheApi
 * is null until the bind completes, so the row binding, the menu preparation and play all check it
 * first.
 */
package com.briletia.Ipankfullalbumoffline2020;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The launcher: the album's tracks, a now-playing bar, and an options menu acting on the current
 * track. Its LoadCallback, InfoLoadCallback, ShowInfoRunnable and ErrorRunnable answer the
 * downloader and the track info reader.
 */
public class AudioplayerActivity extends Activity {

    /**
     * The playlist's app file name, passed to both the load request and the expand request.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    /**
     * The cache passed to selectCache as soon as the service connects.
     */
    static final String CACHE_FILE = "audio_cache";

    /**
     * The menu ids are looked up again in onPrepareOptionsMenu and onOptionsItemSelected, so they
     * must stay distinct.
     */
    private static final int MENU_TRACK_INFO = 1;
    private static final int MENU_DOWNLOAD = 2;
    private static final int MENU_CANCEL_DOWNLOAD = 3;
    private static final int MENU_DELETE = 4;

    // The message of the last failure to resolve a track (codes -1 and -3).
    String errorMessage;

    // What dialog 2 shows, each where it is set.
    String trackTitle, trackInfoTitle, trackArtist, trackAlbum, trackGenre, trackYear, trackNumber, trackComment,
            trackDescription, trackLocation;
    /**
     * Set to true by both of the info paths that fill dialog 2's fields.
     */
    boolean trackInfoLoaded;

    /**
     * This stays null before onServiceConnected and again after a disconnect. The menu handlers
     * call it without a check and rely on onPrepareOptionsMenu disabling every item that needs it.
     */
    AudioCacheApi cacheApi;
    /**
     * The track that the play button, the now-playing label and the menu act on. Only play sets
     * it.
     */
    AudioItem currentItem;
    /**
     * Decides both the button's label and whether a click sends STOP or plays currentItem.
     */
    private boolean playing;
    /**
     * Refilled as a whole when a playlist is loaded or expanded. The adapter reads it by position.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private DetachingRecyclerView trackList;
    private TextView nowPlaying;
    private ProgressBar progress;
    private Button playStop;

    /**
     * The binder's type argument cannot be checked at run time, which is why the unchecked warning
     * on the cast is suppressed.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheApi = ((LocalServiceBinder<AudioCacheApi>) service).getService();
            // The cache is selected before the redraw so that rows bound next read their status
            // from this cache.
            cacheApi.selectCache(CACHE_FILE);
            // Rows bound before the connection showed empty status text, so they are redrawn now.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, rows show no status and every menu item is disabled until the
            // service connects again.
            cacheApi = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioplayerPlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved playlist: expand the album's arrays into a new one and save it.
                AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("album", getString(R.string.app_name)));
                // The four resource arrays give each track's file, title, description and type.
                Intent expand = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND_PLAYLIST, null,
                        AudioplayerActivity.this, AudioplayerPlaylistManager.class);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
            } else if (AudioplayerPlaylistManager.ACTION_PLAYLIST_LOADED.equals(action)
                    || AudioplayerPlaylistManager.ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // The track references are copied into this activity's own list. Changes to the
                // manager's list therefore do not shift rows under the adapter until the next
                // broadcast arrives.
                tracks.clear();
                tracks.addAll(AudioplayerPlaylistManager.getCurrentPlaylist().tracks);
                adapter.notifyDataSetChanged();
            } else {
                // A cache item changed: its row and the menu follow.
                adapter.notifyDataSetChanged();
                // Which menu items are enabled depends on the current track's cache state, so the
                // menu is prepared again.
                invalidateOptionsMenu();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used because it outlives this activity, which this static
        // field would otherwise keep alive.
        ConnectivityUtils.context = getApplicationContext();
        setContentView(R.layout.audioplayer);
        trackList = findViewById(R.id.track_list);
        nowPlaying = findViewById(R.id.now_playing);
        progress = findViewById(R.id.progress);
        playStop = findViewById(R.id.play_stop);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        trackList.setAdapter(adapter);
        playStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click while playing stops playback and keeps currentItem. A click while
                // stopped replays currentItem, or does nothing if no track was ever chosen.
                if (playing) {
                    startService(new Intent(AudioService.ACTION_STOP, null, AudioplayerActivity.this, AudioService.class));
                    playing = false;
                    updateControls(AudioplayerActivity.this);
                } else if (currentItem != null) {
                    play(currentItem);
                }
            }
        });

        IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(AudioplayerPlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(AudioplayerPlaylistManager.ACTION_PLAYLIST_EXPANDED);
        // Every action except the three playlist actions falls into the receiver's final branch,
        // which redraws the list.
        filter.addAction("com.example.albumapp.AudioCache.broadcast.STATUS_CHANGE");
        // An intent matches only if the filter holds each of its categories. The worker replies
        // carry CATEGORY_DEFAULT, so without this line they would not be delivered.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // A service that is both started and bound keeps running after unbindService in onDestroy.
        startService(new Intent("com.example.albumapp.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The LOADED or NOT_LOADED answer goes to the receiver registered above, so the
        // registration must come before this request.
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistering keeps late broadcasts from redrawing views that belong to a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    // Makes the item the current track and plays it once Downloader has resolved it.
    void play(AudioItem item) {
        currentItem = item;
        // The bar stays visible until handleAudioInfo or InfoLoadCallback hides it.
        progress.setVisibility(View.VISIBLE);
        updateControls(this);
        String cachedPath = null;
        // Before the cache service binds, cachedPath stays null even for a track that is already
        // cached.
        if (cacheApi != null && cacheApi.isFileCached(item.location)) {
            cachedPath = cacheApi.getFilePath(item.location);
        }
        // The callback holds both this activity and the item. The answer arrives in
        // handleAudioInfo or in LoadCallback.onError.
        Downloader.resolve(item, cachedPath, Collections.singletonList("text/html"), new LoadCallback(this, item));
    }

    // Plays the resolved track, or shows why it could not be resolved.
    static void handleAudioInfo(AudioplayerActivity activity, AudioItem item, AudioInfo info) {
        hideProgress(activity);
        if (info != null) {
            // The resolved location travels as the intent's data, and AudioService uses that data
            // as its source.
            activity.startService(new Intent(AudioService.ACTION_PLAY, Uri.parse(info.location), activity, AudioService.class));
            activity.playing = true;
        } else {
            // errorMessage holds whatever onError last recorded, which may come from an earlier
            // track or be null.
            Toast.makeText(activity, activity.errorMessage, Toast.LENGTH_LONG).show();
        }
        // This runs on both paths so the button label follows the playing flag.
        updateControls(activity);
    }

    static void refreshOptionsMenu(AudioplayerActivity activity) {
        activity.invalidateOptionsMenu();
    }

    static void hideProgress(AudioplayerActivity activity) {
        activity.progress.setVisibility(View.GONE);
    }

    static void updateControls(AudioplayerActivity activity) {
        activity.nowPlaying.setText(activity.currentItem != null ? activity.currentItem.title : "");
        activity.playStop.setText(activity.playing ? R.string.stop : R.string.play);
    }

    // Reads the current track's tags off the main thread; the callbacks answer on the main thread.
    private void showTrackInfo() {
        // The item and path are captured as finals on the main thread. The worker then never reads
        // currentItem, which a tap on another row could change in the meantime.
        final AudioItem item = currentItem;
        // There is no null check here, because the track info item is enabled only while both
        // cacheApi and currentItem are set.
        final String path = cacheApi.isFileCached(item.location) ? cacheApi.getFilePath(item.location) : null;
        // Dialog 3 is the progress dialog, and each of the three answers removes it.
        showDialog(3);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable answer;
                // With no cached file there is nothing to read, so only the item's own title and
                // description are shown.
                if (path == null) {
                    answer = new ShowInfoRunnable(AudioplayerActivity.this, item);
                } else {
                    try {
                        // Any exception from the read, not only an I/O error, leads to
                        // ErrorRunnable.
                        final TrackInfo info = TrackInfo.read(path);
                        answer = new Runnable() {
                            @Override
                            public void run() {
                                new InfoLoadCallback(AudioplayerActivity.this, item).onTrackInfo(info);
                            }
                        };
                    } catch (Exception e) {
                        answer = new ErrorRunnable(AudioplayerActivity.this);
                    }
                }
                // All three answers touch views and dialogs, so they are posted back to the main
                // thread.
                runOnUiThread(answer);
            }
        }).start();
    }

    // Dialog 2 lists every field that is set; it is made anew each time it is shown.
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 3 builds the progress dialog. Every other id builds the info dialog from the
        // current fields.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        StringBuilder text = new StringBuilder();
        for (String field : new String[]{trackTitle, trackInfoTitle, trackArtist, trackAlbum, trackGenre, trackYear,
                trackNumber, trackComment, trackDescription, trackLocation}) {
            // Null and empty fields are skipped, so a missing tag leaves no blank line. For
            // example, title "A", an empty artist and album "B" give "A\nB".
            if (field != null && field.length() > 0) {
                text.append(field).append('\n');
            }
        }
        // trim drops the final newline added after the last field.
        Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(text.toString().trim()).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Without this, showDialog(2) would reuse the first dialog built and show stale
                // fields for a later track.
                removeDialog(2);
            }
        });
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // All four items are always added. Only their enabled state changes, in
        // onPrepareOptionsMenu.
        menu.add(0, MENU_TRACK_INFO, 0, R.string.track_info);
        menu.add(0, MENU_DOWNLOAD, 0, R.string.download);
        menu.add(0, MENU_CANCEL_DOWNLOAD, 0, R.string.cancel_download);
        menu.add(0, MENU_DELETE, 0, R.string.delete);
        return true;
    }

    // Each item is enabled by the current track's cache state.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ready = currentItem != null && cacheApi != null;
        CacheItem item = ready ? cacheApi.getItem(currentItem.location) : CacheItem.empty();
        // QUEUED counts as downloading, so a queued track offers only Cancel.
        boolean downloading = item.status == CacheItem.CacheStatus.QUEUED || item.status == CacheItem.CacheStatus.DOWNLOADING;
        menu.findItem(MENU_TRACK_INFO).setEnabled(ready);
        // For example, a track that is not cached with status QUEUED has Download off, Cancel on
        // and Delete off. A cached track has only Delete on (besides track info).
        menu.findItem(MENU_DOWNLOAD).setEnabled(ready && !item.cached && !downloading);
        menu.findItem(MENU_CANCEL_DOWNLOAD).setEnabled(ready && downloading);
        menu.findItem(MENU_DELETE).setEnabled(ready && item.cached);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case MENU_TRACK_INFO:
                showTrackInfo();
                return true;
            case MENU_DOWNLOAD:
                // Passes no overwrite, no autoplay and no autoplay intent.
                cacheApi.download(currentItem.location, false, false, null);
                return true;
            case MENU_CANCEL_DOWNLOAD:
                cacheApi.cancelDownload(currentItem.location);
                return true;
            case MENU_DELETE:
                cacheApi.deleteItem(currentItem.location);
                return true;
        }
        // Unknown ids fall through to the default handling.
        return super.onOptionsItemSelected(menuItem);
    }

    // A row: the track's title, description and cache status; a tap plays it.
    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // Each bind reads the cache status fresh, which is why a status change only needs a
            // full notifyDataSetChanged.
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            // The status text stays empty while the cache service is not bound.
            holder.status.setText(cacheApi != null ? cacheApi.getItem(item.location).status.name() : "");
            // The listener is set again on every bind because holders are recycled for other
            // positions, and each listener captures this position's item.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    play(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title, description, status;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
            status = view.findViewById(R.id.track_status);
        }
    }

    /**
     * Download callback for one item. Results are passed back to the activity.
     */
    static final class LoadCallback
        implements Downloader.ResultCallback
    {
        /**
         * The activity is held for as long as Downloader keeps this callback.
         */
        final AudioplayerActivity activity;
        final AudioItem item;

        LoadCallback(AudioplayerActivity activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(AudioInfo info)
        {
            // A null info means no playable location, and handleAudioInfo then shows errorMessage.
            AudioplayerActivity.handleAudioInfo(this.activity, this.item, info);
        }

        @Override
        public final void onError(String message, int code)
        {
            // Only codes -3 and -1 record the message. All other codes are ignored.
            if ((code == Downloader.ERROR_UNACCEPTABLE_TYPE) || (code == Downloader.ERROR_IO))
                this.activity.errorMessage = message;
        }
    }

    /**
     * Fills the activity's track fields from the loaded info, then shows dialog 2.
     */
    static final class InfoLoadCallback
        implements InfoCallback
    {
        final AudioplayerActivity activity;
        final AudioItem item;

        InfoLoadCallback(AudioplayerActivity activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // Removes the progress dialog shown by showTrackInfo.
            this.activity.removeDialog(3);
            // Also hides the playback progress bar that play showed.
            AudioplayerActivity.hideProgress(this.activity);
            // The title always comes from the item rather than from the file's tags.
            this.activity.trackTitle = this.item.title;
            // When no track info is returned, artist, album and genre are set to empty strings.
            if (info != null)
            {
                this.activity.trackArtist = info.artist;
                this.activity.trackAlbum = info.album;
                this.activity.trackGenre = info.genre;
            }
            else
            {
                this.activity.trackArtist = "";
                this.activity.trackAlbum = "";
                this.activity.trackGenre = "";
            }
            // The comment is always cleared, and the description always comes from the item.
            this.activity.trackComment = "";
            this.activity.trackDescription = this.item.description;
            // Prepares the menu again, so its enabled state follows the cache state.
            AudioplayerActivity.refreshOptionsMenu(this.activity);
            // Set before updateControls and showDialog(2) run.
            this.activity.trackInfoLoaded = true;
            AudioplayerActivity.updateControls(this.activity);
            // This shows dialog 2 with the fields set above.
            this.activity.showDialog(2);
        }
    }

    /**
     * Fallback that shows the item's title and description with empty tag fields.
     */
    static final class ShowInfoRunnable
        implements Runnable
    {
        final AudioplayerActivity activity;
        final AudioItem item;

        ShowInfoRunnable(AudioplayerActivity activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Removing dialog 3 first keeps the progress dialog from staying under dialog 2.
            this.activity.removeDialog(3);
            AudioplayerActivity.hideProgress(this.activity);
            // Here updateControls runs before the fields are filled and before trackInfoLoaded is set.
            AudioplayerActivity.updateControls(this.activity);
            this.activity.trackTitle = this.item.title;
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
            this.activity.trackComment = "";
            this.activity.trackDescription = this.item.description;
            AudioplayerActivity.refreshOptionsMenu(this.activity);
            this.activity.trackInfoLoaded = true;
            // Dialog 2 is built from the fields just set, since the previous instance was removed
            // on dismiss.
            this.activity.showDialog(2);
        }
    }

    /**
     * Failure path: removes dialog 3 and shows a message.
     */
    static final class ErrorRunnable
        implements Runnable
    {
        final AudioplayerActivity activity;

        ErrorRunnable(AudioplayerActivity activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            // The track fields, trackInfoLoaded and the progress bar are all left as they were.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
