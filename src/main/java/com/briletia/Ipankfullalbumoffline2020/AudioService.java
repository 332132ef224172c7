/*
 * Plays one track at a time through a single MediaPlayer, created on the first non-null start
 * command. PLAY resets the player, sets the intent's data string as its source and prepares it
 * asynchronously, and onPrepared then starts playback. STOP only resets the player. The static
 * playlist is replaced by each of the two callbacks.
 */
package com.briletia.Ipankfullalbumoffline2020;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the album's tracks with MediaPlayer: PLAY with the resolved address of a track of the
 * playlist it was handed, STOP.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    static final String ACTION_PLAY = "com.briletia.Ipankfullalbumoffline2020.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.briletia.Ipankfullalbumoffline2020.AudioService.action.STOP";

    // The playlist it plays from, handed on by AudioplayerPlaylistManager.
    static Playlist playlist;

    MediaPlayer mediaPlayer;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent creates no player, and both action branches below also require a non-null
        // intent, so they never reach a null player.
        if (intent != null && mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
        }
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            // reset returns the player to its idle state, which is the only state where
            // setDataSource is allowed, even while an earlier track is playing or still preparing.
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(intent.getDataString());
                // prepareAsync returns at once, and playback starts later in onPrepared. If
                // setDataSource throws, the player stays idle and nothing plays.
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            mediaPlayer.reset();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
    }

    @Override
    public void onDestroy() {
        // The player is still null when no command with an intent ever arrived.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so this service is driven only by start intents.
        return null;
    }
}
