package com.briletia.Ipankfullalbumoffline2020;

/**
 * Shows the info dialog without fetched tags. Only the title and description come from the item;
 * the other fields are cleared.
 */
final class ShowTrackDialog implements Runnable {
		final Audioplayer_1599125219_cea46979bc outer;
		final AudioItem item;
		
		ShowTrackDialog(Audioplayer_1599125219_cea46979bc outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}
		
		@Override
		public final void run() {
			outer.removeDialog(3);
			outer.hideProgress();
			outer.updateControls();
			// Prepare and display the track info dialog
			outer.infoTitle = item.title;
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
			outer.infoComment = "";
			outer.infoDescription = item.description;
			outer.refreshOptionsMenu();
			outer.trackInfoShown = true;
			outer.showDialog(2);
		}
	}
