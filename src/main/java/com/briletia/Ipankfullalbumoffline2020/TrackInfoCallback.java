package com.briletia.Ipankfullalbumoffline2020;

final class TrackInfoCallback implements InfoCallback {
		final Audioplayer_1599125219_cea46979bc outer;
		final AudioItem item;
		
		TrackInfoCallback(Audioplayer_1599125219_cea46979bc outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo result) {
			outer.removeDialog(3);
			outer.hideProgress();
			// Prepare and display the track info dialog
			outer.infoTitle = item.title;
			// A null result still shows the dialog. Artist, album and genre are blanked so values
			// from an earlier track are not shown.
			if (result != null) {
				outer.infoArtist = result.artist;
				outer.infoAlbum = result.album;
				outer.infoGenre = result.genre;
			} else {
				outer.infoArtist = "";
				outer.infoAlbum = "";
				outer.infoGenre = "";
			}
			outer.infoComment = "";
			outer.infoDescription = item.description;
			outer.refreshOptionsMenu();
			outer.trackInfoShown = true;
			outer.updateControls();
			// All info fields are filled before the dialog is shown.
			outer.showDialog(2);
		}
	}
