package com.evsalix.harmonizenevergiveupjune;

		/**
		 * MetadataCallback that fills the track info from the loaded metadata
		 * and shows the track info dialog.
		 */
		final class Audio539869$17 implements MetadataCallback {
		   final Audio539869 owner;
		   final AudioItem failedItem;

		   Audio539869$17(final Audio539869 audio, final AudioItem item) {
		    owner = audio;
		    failedItem = item;
		   }

		   @Override
		public final void onMetadataLoaded(TrackMetadata data) {
		      owner.removeDialog(3);
		   owner.clearTrackInfo();
		   owner.trackInfoTitle = failedItem.title;
		   // Null metadata still opens the dialog. Artist, album and year are then set to empty
		   // strings rather than left null.
		   if (data != null) {
		    owner.trackInfoArtist = data.artist;
		    owner.trackInfoAlbum = data.album;
		    owner.trackInfoYear = data.year;
		   } else {
		    owner.trackInfoArtist = "";
		    owner.trackInfoAlbum = "";
		    owner.trackInfoYear = "";
		   }
		   owner.trackInfoShoutcast = "";
		   owner.trackInfoDescription = failedItem.description;
		   // setTrackInfo runs only after every trackInfo field has been assigned.
		   owner.setTrackInfo();
		   owner.showingTrackInfo = true;
		   owner.hideVideoWindow();
		   owner.showDialog(2);

		 }
		}
