package com.briletia.Ipankfullalbumoffline2020;

/**
 * One track of the album: location is the address of its audio file.
 */
final class AudioItem {
	String title;
	String description;
	String location;
	String trackType;
	String artist;

	AudioItem(String title, String description, String location, String trackType) {
		this.title = title;
		this.description = description;
		this.location = location;
		this.trackType = trackType;
	}
}
