/*
 * Callback that closes dialog 3 and the progress display, copies title, description and location
 * from the item and artist, album, genre and year from the result, and then opens dialog 2.
 */
package com.briletia.Ipankfullalbumoffline2020;

final class TrackInfoCallback implements InfoCallback {
		final AudioplayerActivity outer;
		final AudioItem item;
		
		TrackInfoCallback(AudioplayerActivity outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo result) {
			outer.removeDialog(3);
			AudioplayerActivity.hideProgress(outer);
			// Prepare and display the track info dialog
			outer.trackTitle = item.title;
			// A null result blanks the four looked-up fields, so the dialog does not show values
			// left over from an earlier track.
			if (result != null) {
				outer.trackArtist = result.artist;
				outer.trackAlbum = result.album;
				outer.trackGenre = result.genre;
				outer.trackYear = result.year;
			} else {
				outer.trackArtist = "";
				outer.trackAlbum = "";
				outer.trackGenre = "";
				outer.trackYear = "";
			}
			outer.trackComment = "";
			outer.trackDescription = item.description;
			outer.trackLocation = item.location;
			AudioplayerActivity.refreshOptionsMenu(outer);
			outer.trackInfoLoaded = true;
			AudioplayerActivity.updateControls(outer);
			outer.showDialog(2);
		}
	}
