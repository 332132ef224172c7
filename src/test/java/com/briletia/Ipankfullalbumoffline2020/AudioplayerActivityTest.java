/*
 * Robolectric tests that launch the player screen through AppHost and check what it lists, plays
 * and reports. launchWith stores a playlist in the playlist file before the launch, and tap clicks
 * a row of the track list. Anything asynchronous, such as playback, toasts, the dialog or a saved
 * status, is waited for with host.until polling a condition. Tests that start a local server with
 * AppHost.serve stop it at their end.
 */
package com.briletia.Ipankfullalbumoffline2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * The player screen, launched as a user starts it, with the real services it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own AppHost.
     */
    private final AppHost host = new AppHost();

    // A saved playlist of tracks on the local server, as an earlier run leaves it.
    private AudioplayerActivity launchWith(HttpServer server, String... paths) throws Exception {
        // Each path becomes an item titled "Title " plus the path, described as "About " plus the
        // path, located at that path on the server and typed "mp3", so the assertions can match
        // the texts.
        Playlist playlist = new Playlist("album", "Album");
        for (String path : paths) {
            playlist.tracks.add(new AudioItem("Title " + path, "About " + path, AppHost.address(server, path), "mp3"));
        }
        // Written before host.launch, so the launched screen reads this list from PLAYLIST_FILE.
        new Playlist.PlaylistStore(playlist).write(host.app, AudioplayerActivity.PLAYLIST_FILE);
        return host.launch();
    }

    /**
     * The row is an index among the RecyclerView's current child views, so 0 is the first row
     * shown.
     */
    private static void tap(AudioplayerActivity activity, int row) {
        AppHost.shownTitles(activity);
        ((RecyclerView) activity.findViewById(R.id.track_list)).getChildAt(row).performClick();
    }


    @Test
    public void theFirstLaunchShowsTheAlbumAndTheNextTheSavedPlaylist() {
        AudioplayerActivity first = host.launch();
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), AppHost.shownTitles(first));
        // The first launch shows the built-in three tracks, then waits until the manager's status
        // reaches SAVED.
        host.until(() -> AudioplayerPlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);

        // A second AppHost launches again and shows the same three titles, after which the status
        // reads FRESH.
        AppHost next = new AppHost();
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), AppHost.shownTitles(next.launch()));
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(host.app));
    }

    @Test
    public void aTappedTrackPlaysWhereItAnswersAndAWebPageShowsTheError() throws Exception {
        HttpServer server = AppHost.serve();
        // "/redirect" comes first and "/page" second, so rows 0 and 1 select them.
        final AudioplayerActivity activity = launchWith(server, "/redirect", "/page");
        tap(activity, 0);
        final AudioService audio = host.service(AudioService.class);
        host.until(() -> audio.mediaPlayer != null && shadowOf(audio.mediaPlayer).getState() == ShadowMediaPlayer.State.STARTED);
        // The tapped "/redirect" ends with "/track.mp3" as the player's source, while now_playing
        // keeps the tapped item's title.
        assertEquals(DataSource.toDataSource(AppHost.address(server, "/track.mp3")), shadowOf(audio.mediaPlayer).getDataSource());
        assertEquals("Title /redirect", ((TextView) activity.findViewById(R.id.now_playing)).getText().toString());

        // "/page" answers with HTML: the toast names "text/html", and the player keeps the earlier
        // source.
        tap(activity, 1);
        host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("text/html"));
        assertEquals(DataSource.toDataSource(AppHost.address(server, "/track.mp3")), shadowOf(audio.mediaPlayer).getDataSource());
        server.stop(0);
    }

    private static String trackInfo(AppHost host, AudioplayerActivity activity) {
        // Cleared first, so the wait below ends on this request and not on an earlier one.
        activity.trackInfoLoaded = false;
        shadowOf(activity).clickMenuItem(1);
        // The info shows either as a dialog, which sets trackInfoLoaded, or as a toast, whose text
        // is returned.
        host.until(() -> activity.trackInfoLoaded || ShadowToast.getTextOfLatestToast() != null);
        if (ShadowToast.getTextOfLatestToast() != null) {
            return ShadowToast.getTextOfLatestToast();
        }
        // Read, then closed by the user.
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return text;
    }

    @Test
    public void trackInfoShowsTheTagsOfADownloadedTrackOrTheItemsOwnFields() throws Exception {
        HttpServer server = AppHost.serve();
        final AudioplayerActivity activity = launchWith(server, "/track.mp3");
        tap(activity, 0);
        // Before any download the info holds only the item's title and description.
        assertEquals("Title /track.mp3\nAbout /track.mp3", trackInfo(host, activity));

        final String uri = AppHost.address(server, "/track.mp3");
        // The cached file's path is the key under which the shadow retriever gets its metadata
        // below.
        activity.cacheApi.download(uri, false, false, null);
        host.until(() -> activity.cacheApi.isFileCached(uri));
        String path = activity.cacheApi.getFilePath(uri);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Rock");
        // The tags appear between title and description, in the order artist, album, genre.
        assertEquals("Title /track.mp3\nThe Artist\nThe Album\nRock\nAbout /track.mp3", trackInfo(host, activity));

        // With the metadata cleared, the info falls back to the item's own two fields.
        ShadowMediaMetadataRetriever.reset();
        assertEquals("Title /track.mp3\nAbout /track.mp3", trackInfo(host, activity));

        // A retriever failure on the cached file gives the unable_to_get_track_info toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), trackInfo(host, activity));
        server.stop(0);
    }

    @Test
    @Config(qualifiers = "sw720dp-w1200dp-h800dp-mdpi")
    public void onATabletTheGridWidensItsColumnsAndKeepsThemWhenReattached() {
        AudioplayerActivity activity = host.launch();
        RecyclerView list = activity.findViewById(R.id.track_list);
        GridLayoutManager grid = (GridLayoutManager) list.getLayoutManager();
        // One column before any layout has given the list a width.
        assertEquals(1, grid.getSpanCount());
        // Cells aim at the screen's 1200 pixels: a list 2000 wide holds them best in 2 columns.
        list.layout(0, 0, 2000, 800);
        ViewGroup parent = (ViewGroup) list.getParent();
        // Detached and reattached twice, the list keeps 2 columns each time.
        for (int attach = 0; attach < 2; attach++) {
            parent.removeView(list);
            parent.addView(list, 0);
            assertEquals(2, grid.getSpanCount());
        }
        // Attached before it is laid out, it counts once the layout is done, and keeps that too.
        parent.removeView(list);
        // A zero width while detached, so the reattached list has nothing to count from.
        list.layout(0, 0, 0, 800);
        parent.addView(list, 0);
        list.layout(0, 0, 2000, 800);
        // After the real 2000 width, the global layout pass sets 2 columns.
        list.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(2, grid.getSpanCount());
        parent.removeView(list);
        parent.addView(list, 0);
        assertEquals(2, grid.getSpanCount());
    }

    @Test
    public void destroyingTheScreenReleasesTheListsAdapter() {
        AudioplayerActivity activity = host.launch();
        RecyclerView list = activity.findViewById(R.id.track_list);
        // The screen goes through pause, stop and destroy, after which the list holds no adapter.
        host.screen.pause().stop().destroy();
        assertNull(list.getAdapter());
    }

    @Test
    public void glideTakesItsDecodeFormatFromGlideConfiguration() {
        Glide glide = Glide.get(host.app);
        // decodeFormat is private in Glide, so it is read by reflection.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
