package com.briletia.Ipankfullalbumoffline2020;

	final class TrackLoadCallback implements Downloader.ResultCallback {
		final Audioplayer_1599125219_cea46979bc outer;
		final AudioItem item;
		
		TrackLoadCallback(Audioplayer_1599125219_cea46979bc outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onResult(LoadResult result) {
			// Load the file
			outer.onTrackLoaded(item, result);
		}

		@Override
		public final void onMessage(String message, int whichButton) {
			// Only whichButton values -3 and -1 keep the message; any other value drops it.
			if (whichButton == -3 || whichButton == -1) {
				outer.trackMessage = message;
			}
		}
	}
