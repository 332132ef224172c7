/*
 * Tests of AudioplayerPlaylistManager's expand, save, load and cancel jobs: each test delivers
 * intents through AppHost and reads the broadcasts the manager answers with. The broadcasts list
 * collects the five answer actions in arrival order. run counts the expected answers from the
 * list's current size, so answers from earlier steps never end a later wait. The playlist a job
 * works on is set with setCurrentPlaylist before the intent is sent, and readStatus reports the
 * manager's status.
 */
package com.briletia.Ipankfullalbumoffline2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.List;

/**
 * AudioplayerPlaylistManager's jobs, driven by the intents that AudioplayerActivity sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final AppHost host = new AppHost();
    /**
     * Kept in arrival order, so index 0 is the first answer of the test.
     */
    private final List<Intent> broadcasts = host.record(AudioplayerPlaylistManager.ACTION_PLAYLIST_LOADED,
            AudioplayerPlaylistManager.ACTION_PLAYLIST_NOT_LOADED, AudioplayerPlaylistManager.ACTION_PLAYLIST_EXPANDED,
            AudioplayerPlaylistManager.ACTION_PLAYLIST_SAVED, AudioplayerPlaylistManager.ACTION_PLAYLIST_ERROR);

    /**
     * The four resource arrays give the tracks' files, titles, descriptions and types; with
     * EXTRA_SAVE_AFTER_EXPANDING an expand answers twice, EXPANDED and then SAVED.
     */
    private Intent expandIntent(String filename) {
        Intent intent = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND_PLAYLIST, null, host.app, AudioplayerPlaylistManager.class);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        return intent;
    }

    /**
     * maxAge is in milliseconds: the stale test loads with 10 after a 20 ms wait and gets STALE,
     * while 60000 loads the fresh file.
     */
    private Intent loadIntent(String filename, long maxAge) {
        Intent intent = AudioplayerPlaylistManager.createLoadIntent(host.app, filename);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        return intent;
    }

    // Runs the intent until the manager has sent that many answers; returns the last.
    private Intent run(Intent intent, int answers) {
        // For example, with 2 answers recorded and answers 1, expected is 3: the wait ends at size
        // 3 and index 2 is returned.
        int expected = broadcasts.size() + answers;
        host.deliver(intent);
        host.until(() -> broadcasts.size() >= expected);
        return broadcasts.get(expected - 1);
    }

    /**
     * Each item gives title, '|' and location, then a space, so the comparison covers both fields
     * in order.
     */
    private static String titles(Playlist playlist) {
        StringBuilder titles = new StringBuilder();
        for (AudioItem item : playlist.tracks) {
            titles.append(item.title).append('|').append(item.location).append(' ');
        }
        return titles.toString();
    }

    @Test
    public void expandSavesThePlaylistAndLoadReadsItBack() {
        // An empty playlist with id "album"; the expand fills its tracks from the resource arrays.
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("album", "Album"));
        assertEquals(AudioplayerPlaylistManager.ACTION_PLAYLIST_SAVED, run(expandIntent("list.json"), 2).getAction());
        assertEquals(AudioplayerPlaylistManager.ACTION_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        String expanded = titles(AudioplayerPlaylistManager.getCurrentPlaylist());
        assertEquals("Track 1|https://example.com/album/track01.mp3 Track 2|https://example.com/album/track02.mp3 "
                + "Track 3|https://example.com/album/track03.mp3 ", expanded);
        // The player is handed the expanded playlist, not the one it grew from.
        assertEquals(expanded, titles(AudioService.playlist));
        assertTrue(host.app.getFileStreamPath("list.json").exists());

        // Cleared, so the load has to supply the playlist from the saved file.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        assertEquals(AudioplayerPlaylistManager.ACTION_PLAYLIST_LOADED, run(loadIntent("list.json", 60000), 1).getAction());
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(host.app));
        assertEquals(expanded, titles(AudioplayerPlaylistManager.getCurrentPlaylist()));
        // The id survives the save and the load.
        assertEquals("album", AudioplayerPlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void loadReportsStaleMissingAndCorruptFiles() throws Exception {
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("album", "Album"));
        run(expandIntent("list.json"), 2);
        // 20 ms is longer than the 10 ms maximum age used next.
        Thread.sleep(20);
        Intent stale = run(loadIntent("list.json", 10), 1);
        assertEquals(AudioplayerPlaylistManager.ACTION_PLAYLIST_NOT_LOADED, stale.getAction());
        assertEquals("STALE", stale.getStringExtra(AudioplayerPlaylistManager.EXTRA_STATUS));

        assertEquals("NOT_FOUND", run(loadIntent("missing.json", 0), 1).getStringExtra(AudioplayerPlaylistManager.EXTRA_STATUS));

        FileOutputStream out = host.app.openFileOutput("corrupt.json", 0);
        // A truncated JSON object, so reading it fails with ERROR_LOADING.
        out.write("{\"id\": ".getBytes());
        out.close();
        assertEquals("ERROR_LOADING", run(loadIntent("corrupt.json", 0), 1).getStringExtra(AudioplayerPlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void expandWithoutAPlaylistFails() {
        // No playlist is set in this test, so the expand gives a single ERROR answer.
        Intent error = run(expandIntent("list.json"), 1);
        assertEquals(AudioplayerPlaylistManager.ACTION_PLAYLIST_ERROR, error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(AudioplayerPlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void cancelBeforeExpandEndsInCancelledExpandingOnly() {
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("album", "Album"));
        // The cancel is delivered before the expand, which then ends at once with
        // CANCELLED_EXPANDING.
        host.deliver(new Intent(AudioplayerPlaylistManager.ACTION_CANCEL_PROCESSING, null, host.app, AudioplayerPlaylistManager.class));
        run(expandIntent("list.json"), 1);
        // Runs the app a while longer, for any second answer.
        long end = System.currentTimeMillis() + 200;
        host.until(() -> System.currentTimeMillis() > end);
        // One answer in all: neither EXPANDED nor SAVED followed the cancel.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(AudioplayerPlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void cancelDuringSaveLetsTheSaveFinish() throws Exception {
        Playlist big = new Playlist("album", "Album");
        // Enough tracks to keep the write going while the cancel arrives.
        for (int i = 0; i < 200000; i++) {
            big.tracks.add(new AudioItem("Track " + i, "", "https://example.com/" + i + ".mp3", "mp3"));
        }
        AudioplayerPlaylistManager.setCurrentPlaylist(big);
        Intent save = new Intent(AudioplayerPlaylistManager.ACTION_SAVE_PLAYLIST, null, host.app, AudioplayerPlaylistManager.class);
        host.deliver(save.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, "big.json"));
        // Waiting for SAVING makes sure the save has begun before the cancel is sent.
        host.until(() -> AudioplayerPlaylistManager.readStatus(host.app) == PlaylistStatus.SAVING);
        // The save of 200000 tracks takes a second: the cancel lands while the file is written.
        Thread.sleep(200);
        host.deliver(new Intent(AudioplayerPlaylistManager.ACTION_CANCEL_PROCESSING, null, host.app, AudioplayerPlaylistManager.class));
        host.until(() -> !broadcasts.isEmpty());
        // The save is not cut short: the first answer is SAVED and the status ends as SAVED.
        assertEquals(AudioplayerPlaylistManager.ACTION_PLAYLIST_SAVED, broadcasts.get(0).getAction());
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(host.app));
    }
}
