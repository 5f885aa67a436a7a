package com.dev.app.hala.turq;

final class Audio467074_StreamStatsCallback implements MetadataFetchTask.Listener {
	final Audio467074 outer;
	
	Audio467074_StreamStatsCallback(Audio467074 pOuter, AudioItem pItem) {
		outer = pOuter;
		item = pItem;
	}

	public final AudioItem item;

	@Override
	public final void onStatsLoaded(StreamStats streamStats) {
		// Stats are passed to the outer activity with the item this listener was made for.
		outer.showTrackInfo(item, streamStats);
	}

	@Override
	public final void onError(String url, int code) {
		// Only the URL of a page that is no statistics page or cannot be read is kept; each one
		// replaces the previous lastBadHtml.
		if (code == MetadataFetchTask.ERROR_NOT_STATS ||
        		code == MetadataFetchTask.ERROR_IO) {
        	outer.lastBadHtml = url;
        }
	}
}
