package com.evsalix.harmonizenevergiveupjune;

		/**
		 * Shows the track info dialog with only the item's title and description.
		 */
		final class Audio539869$18 implements Runnable {
		   final Audio539869 owner;
		   final AudioItem failedItem;

		   Audio539869$18(final Audio539869 audio, final AudioItem item) {
		    owner = audio;
		    failedItem = item;
		   }

		   @Override
		public final void run() {
		   owner.removeDialog(3);
		   owner.clearTrackInfo();
		   // Unlike the metadata callback, this hides the video window before the fields are
		   // filled. No metadata is used, so artist, album and year stay blank.
		   owner.hideVideoWindow();
		   
		   owner.trackInfoTitle = failedItem.title;
		   owner.trackInfoArtist = "";
		   owner.trackInfoAlbum = "";
		   owner.trackInfoYear = "";
		   owner.trackInfoShoutcast = "";
		   owner.trackInfoDescription = failedItem.description;
		   owner.setTrackInfo();
		   owner.showingTrackInfo = true;
		   owner.showDialog(2);

		 }
		}
