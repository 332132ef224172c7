package com.briletia.Ipankfullalbumoffline2020;

/**
 * What Downloader resolved for an item: where its audio finally answers and its content type.
 */
final class AudioInfo {
	final String location;
	final String contentType;

	AudioInfo(String location, String contentType) {
		this.location = location;
		this.contentType = contentType;
	}
}
