package com.briletia.Ipankfullalbumoffline2020;

/**
 * Receives the tags of a track on the main thread; info is null when the file has none.
 */
interface InfoCallback {
	void onTrackInfo(TrackInfo info);
}
