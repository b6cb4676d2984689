package com.evsalix.harmonizenevergiveupjune;

		/**
		 * Shows the track info of an item once its stream metadata is loaded.
		 * For a status page that cannot be read or parsed the failing URL is remembered.
		 */
		 final class StreamInfoCallback implements LiveInfoTask.MediaCallback {
		   final Audio539869 owner;
		   final AudioItem item;

		   StreamInfoCallback(final Audio539869 audio, final AudioItem item) {
		    owner = audio;
		    this.item = item;
		   }

		   @Override
		public final void onMediaLoaded(StreamMetadata data) {

		  owner.showTrackInfo(item, data);

		 }

		   @Override
		public final void onError(String url, int errorCode) {
		  switch (errorCode) {
		        case LiveInfoTask.ERROR_UNPARSEABLE:
		        case LiveInfoTask.ERROR_UNREADABLE:
		           // Only these two error codes record the URL in lastBadPage. Any other code is
		           // ignored and leaves the previous value in place.
		           owner.lastBadPage = url;
		           break;
		        default:
		           break;
		  }

		 }
		}
