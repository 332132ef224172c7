package com.briletia.Ipankfullalbumoffline2020;

	final class TrackLoadCallback implements Downloader.ResultCallback {
		final AudioplayerActivity outer;
		final AudioItem item;
		
		TrackLoadCallback(AudioplayerActivity outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onResult(AudioInfo result) {
			// Load the file
			AudioplayerActivity.handleAudioInfo(outer, item, result);
		}

		@Override
		public final void onError(String message, int code) {
			// Only codes -3 and -1 keep the message; any other code drops it.
			if (code == Downloader.ERROR_UNACCEPTABLE_TYPE || code == Downloader.ERROR_IO) {
				outer.errorMessage = message;
			}
		}
	}
