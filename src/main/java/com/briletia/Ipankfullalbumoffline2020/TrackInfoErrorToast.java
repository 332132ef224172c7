/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.briletia.Ipankfullalbumoffline2020;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
		final AudioplayerActivity outer;
		
		TrackInfoErrorToast(AudioplayerActivity outer) {
			this.outer = outer;
		}
		@Override
		public final void run() {
			outer.removeDialog(3);
			// Display an error toast
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
