/*
 * Runnable that closes dialog 3 and the progress display, refreshes the activity's controls, fills
 * the track-info fields from the item alone with artist, album, genre and comment left blank, and
 * then shows dialog 2.
 */
package com.briletia.Ipankfullalbumoffline2020;

final class ShowTrackDialog implements Runnable {
		final AudioplayerActivity outer;
		final AudioItem item;
		
		ShowTrackDialog(AudioplayerActivity outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}
		
		@Override
		public final void run() {
			outer.removeDialog(3);
			AudioplayerActivity.hideProgress(outer);
			AudioplayerActivity.updateControls(outer);
			// Prepare and display the track info dialog
			outer.trackTitle = item.title;
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
			outer.trackComment = "";
			outer.trackDescription = item.description;
			AudioplayerActivity.refreshOptionsMenu(outer);
			outer.trackInfoLoaded = true;
			outer.showDialog(2);
		}
	}
