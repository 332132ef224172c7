/*
 * Holds an album playlist in memory and two ways of filling it. PlaylistStore saves a playlist as
 * one JSON object in the app's private files and reads it back; PlaylistExpander builds one from
 * parallel arrays. Each records its progress in a volatile TaskState that another thread may set
 * to CANCELLED, and each checks it between tracks. Both hand out the same Playlist object they
 * filled.
 */
package com.briletia.Ipankfullalbumoffline2020;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The album's playlist: its metadata and its tracks in order.
 */
final class Playlist {
	String id;
	String name;
	String author;
	String imageUri;
	String description;
	long createdTime;
	// Metadata that the other playlist managers copy onto their expanders.
	String category, options, banner, copyright, link, genre, album, artist, trackType, source, folder;
	boolean shuffle;
	final List<AudioItem> tracks = new ArrayList<>();

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Reads and writes a playlist as JSON in the app's files, with the time of saving.
	 */
	static final class PlaylistStore {
		enum TaskState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		/**
		 * Written from the main thread to cancel a read or write, hence volatile.
		 */
		volatile TaskState state = TaskState.PENDING;
		/**
		 * Set by write just before the file is opened and by read from the saved "timestamp"; 0
		 * before either gets that far.
		 */
		long timestamp;
		private Playlist playlist;

		PlaylistStore() {
		}

		PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException for a missing file and IOException for one that can't be
		 * read or parsed.
		 */
		void read(Context context, String filename) throws IOException {
			start();
			try {
				final FileInputStream in = context.openFileInput(filename);
				final ByteArrayOutputStream text = new ByteArrayOutputStream();
				try {
					final byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; ) {
						text.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				// The whole file is decoded as UTF-8 before parsing. "id", "tracks", each track's
				// "location" and "timestamp" are required, since get* throws JSONException; the
				// rest fall back through opt* to "" or 0.
				final JSONObject json = new JSONObject(text.toString("UTF-8"));
				final Playlist result = new Playlist(json.getString("id"), json.optString("name"));
				result.author = json.optString("author");
				result.imageUri = json.optString("imageUri");
				result.description = json.optString("description");
				result.createdTime = json.optLong("createdTime");
				final JSONArray tracks = json.getJSONArray("tracks");
				// A cancel stops adding tracks, but the read still runs to its end: playlist then
				// holds the tracks read so far, and finish leaves the state CANCELLED.
				for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
					final JSONObject track = tracks.getJSONObject(i);
					result.tracks.add(new AudioItem(track.optString("title"), track.optString("description"),
							track.getString("location"), track.optString("trackType")));
				}
				timestamp = json.getLong("timestamp");
				playlist = result;
				finish();
			} catch (JSONException e) {
				state = TaskState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = TaskState.FAILED;
				throw e;
			}
		}

		/**
		 * Throws InterruptedIOException when cancelled before the file is written.
		 */
		void write(Context context, String filename) throws IOException {
			start();
			try {
				final JSONObject json = new JSONObject();
				// org.json's put removes the key for a null value, so a null author, imageUri or
				// description is left out and read gives it back as an empty string. category,
				// shuffle and the other extra fields are not saved.
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("author", playlist.author);
				json.put("imageUri", playlist.imageUri);
				json.put("description", playlist.description);
				json.put("createdTime", playlist.createdTime);
				final JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					// Checked before each track, so a cancel during the loop leaves any earlier
					// file untouched. Once the loop is done the file is written, and finish keeps
					// CANCELLED if a cancel came in meanwhile.
					if (isCancelled()) {
						throw new InterruptedIOException("cancelled");
					}
					tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("location", item.location).put("trackType", item.trackType));
				}
				json.put("tracks", tracks);
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				// MODE_PRIVATE replaces any earlier file of this name.
				final FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				finish();
			} catch (JSONException e) {
				state = TaskState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = TaskState.FAILED;
				throw e;
			}
		}

		// A store cancelled before it started stays cancelled.
		private void start() {
			if (isPending()) {
				state = TaskState.RUNNING;
			}
		}

		// A cancel that came in while running stays.
		private void finish() {
			if (!isCancelled()) {
				state = TaskState.FINISHED;
			}
		}

		/**
		 * The context is not used. For a store made with no playlist this is null until a read
		 * reaches its end.
		 */
		Playlist toPlaylist(Context context) {
			return playlist;
		}

		boolean isCancelled() {
			return state == TaskState.CANCELLED;
		}

		boolean hasFailed() {
			return state == TaskState.FAILED;
		}

		boolean isPending() {
			return state == TaskState.PENDING;
		}

		boolean isRunning() {
			return state == TaskState.RUNNING;
		}
	}

	/**
	 * Builds the expanded playlist from the album's arrays: the same index is the same track.
	 */
	static final class PlaylistExpander {
		String name;
		String author;
		String imageUri;
		String description;
		long createdTime;
		String category, options, banner, copyright, link, genre, album, artist, trackType, source;
		boolean shuffle;
		private final Playlist playlist;
		private volatile PlaylistStore.TaskState state = PlaylistStore.TaskState.PENDING;

		PlaylistExpander(String id, String name) {
			this.playlist = new Playlist(id, name);
			this.name = name;
		}

		/**
		 * titles, descriptions and trackTypes must be at least as long as files, or indexing
		 * throws ArrayIndexOutOfBoundsException. The state is set to RUNNING whatever it was, so a
		 * cancel counts only once expand has begun; each call appends to the same playlist.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = PlaylistStore.TaskState.RUNNING;
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				playlist.tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
			}
			if (!isCancelled()) {
				state = PlaylistStore.TaskState.FINISHED;
			}
			return this;
		}

		/**
		 * Copies only name, author, imageUri, description and createdTime onto the playlist;
		 * category through source and shuffle stay on the expander.
		 */
		Playlist getPlaylist() {
			playlist.name = name;
			playlist.author = author;
			playlist.imageUri = imageUri;
			playlist.description = description;
			playlist.createdTime = createdTime;
			return playlist;
		}

		boolean isPending() {
			return state == PlaylistStore.TaskState.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistStore.TaskState.RUNNING;
		}

		void cancel() {
			state = PlaylistStore.TaskState.CANCELLED;
		}

		boolean isCancelled() {
			return state == PlaylistStore.TaskState.CANCELLED;
		}
	}
}
