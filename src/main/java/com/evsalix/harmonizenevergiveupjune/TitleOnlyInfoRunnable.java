/*
 * Shows the track info dialog for an item using only its title and description, after removing the
 * loading progress dialog.
 */
package com.evsalix.harmonizenevergiveupjune;

		/**
		 * Shows the track info dialog with only the item's title and description.
		 */
		final class TitleOnlyInfoRunnable implements Runnable {
		   final Audio539869 owner;
		   final AudioItem item;

		   TitleOnlyInfoRunnable(final Audio539869 audio, final AudioItem item) {
		    owner = audio;
		    this.item = item;
		   }

		   @Override
		public final void run() {
		   owner.removeDialog(Audio539869.DIALOG_LOADING_TRACK_INFO_PROGRESS);
		   owner.clearTrackInfo();
		   owner.hideVideoWindow();
		   
		   owner.trackInfoTitle = item.title;
		   // The other fields are set to empty strings so that values from an earlier item are not
		   // shown.
		   owner.trackInfoArtist = "";
		   owner.trackInfoAlbum = "";
		   owner.trackInfoYear = "";
		   owner.trackInfoShoutcast = "";
		   owner.trackInfoDescription = item.description;
		   owner.setTrackInfo();
		   owner.showingTrackInfo = true;
		   owner.showDialog(Audio539869.DIALOG_TRACK_INFO);

		 }
		}
