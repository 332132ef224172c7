package com.briletia.Ipankfullalbumoffline2020;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track's file.
 */
final class TrackInfo {
	String artist;
	String album;
	String genre;
	String year;
	String title;
	String trackNumber;
	// Android reads no comment tag: it stays null.
	String comment;

	/**
	 * Reads the tags of the file at path; null when the file has none. Throws when the file can't
	 * be read.
	 */
	static TrackInfo read(String path) throws IOException {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			final TrackInfo info = new TrackInfo();
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			info.trackNumber = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
			if (null == info.artist && null == info.album && null == info.genre && null == info.year
					&& null == info.title && null == info.trackNumber) {
				return null;
			}
			return info;
		} finally {
			retriever.release();
		}
	}
}
