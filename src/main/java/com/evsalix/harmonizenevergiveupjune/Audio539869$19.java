package com.evsalix.harmonizenevergiveupjune;

import android.widget.Toast;

		/**
		 * Dismisses the progress dialog and reports that the track info could not be fetched.
		 */
		final class Audio539869$19 implements Runnable {
		 final Audio539869 owner;

		 Audio539869$19(final Audio539869 audio) {
		  owner = audio;
		 }

		 @Override
		public final void run() {
		     // Dialog 3 is removed before the toast, the same first step as the success paths.
		     owner.removeDialog(3);
		  Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		 }
		}
