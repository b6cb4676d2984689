package com.evsalix.harmonizenevergiveupjune;

import android.widget.Toast;

		/**
		 * Dismisses the progress dialog and reports that the track info could not be fetched.
		 */
		final class InfoFailedRunnable implements Runnable {
		 final Audio539869 owner;

		 InfoFailedRunnable(final Audio539869 audio) {
		  owner = audio;
		 }

		 @Override
		public final void run() {
		     // The progress dialog is removed before the toast, the same first step as the success paths.
		     owner.removeDialog(Audio539869.DIALOG_LOADING_TRACK_INFO_PROGRESS);
		  Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		 }
		}
