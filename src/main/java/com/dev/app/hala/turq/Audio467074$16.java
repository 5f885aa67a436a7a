package com.dev.app.hala.turq;

final class Audio467074$16 implements MetadataFetchTask.Listener {
	final Audio467074 outer;
	
	Audio467074$16(Audio467074 pOuter, AudioItem pItem) {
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
	public final void onError(String html, int badHtmlType) {
		// Only types -3 and -1 are kept; each such page replaces the previous lastBadHtml.
		if (badHtmlType == -3 ||
        		badHtmlType == -1) {
        	outer.lastBadHtml = html;
        }
	}
}
