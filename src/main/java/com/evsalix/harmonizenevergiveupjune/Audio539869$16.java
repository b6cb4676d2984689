package com.evsalix.harmonizenevergiveupjune;

		/**
		 * Shows the track info of an item once its stream metadata is loaded.
		 * For error codes -3 and -1 the failing URL is remembered.
		 */
		 final class Audio539869$16 implements LiveInfoTask.MediaCallback {
		   final Audio539869 owner;
		   final AudioItem failedItem;

		   Audio539869$16(final Audio539869 audio, final AudioItem item) {
		    owner = audio;
		    failedItem = item;
		   }

		   @Override
		public final void onMediaLoaded(StreamMetadata data) {

		  owner.showTrackInfo(failedItem, data);

		 }

		   @Override
		public final void onError(String url, int errorCode) {
		  switch (errorCode) {
		        case -3:
		        case -1:
		           // Only error codes -3 and -1 record the URL in lastBadPage. Any other code is
		           // ignored and leaves the previous value in place.
		           owner.lastBadPage = url;
		           break;
		        default:
		           break;
		  }

		 }
		}
