/*
 * Fills the owning activity's track info fields from loaded metadata and opens the track info
 * dialog in place of the loading progress dialog.
 */
package com.evsalix.harmonizenevergiveupjune;

		/**
		 * MetadataCallback that fills the track info from the loaded metadata
		 * and shows the track info dialog.
		 */
		final class MetadataInfoCallback implements MetadataCallback {
		   final Audio539869 owner;
		   final AudioItem item;

		   MetadataInfoCallback(final Audio539869 audio, final AudioItem item) {
		    owner = audio;
		    this.item = item;
		   }

		   @Override
		public final void onMetadataLoaded(TrackMetadata data) {
		      owner.removeDialog(Audio539869.DIALOG_LOADING_TRACK_INFO_PROGRESS);
		   owner.clearTrackInfo();
		   owner.trackInfoTitle = item.title;
		   // A null result still shows the dialog, with artist, album and year blank; title and
		   // description always come from the item.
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
		   owner.trackInfoDescription = item.description;
		   owner.setTrackInfo();
		   owner.showingTrackInfo = true;
		   owner.hideVideoWindow();
		   owner.showDialog(Audio539869.DIALOG_TRACK_INFO);

		 }
		}
