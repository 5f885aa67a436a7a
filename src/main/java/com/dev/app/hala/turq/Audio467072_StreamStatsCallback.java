/*
 * Passes stream statistics loaded for one item to the outer activity. On a lookup error, it
 * records the failing URL in lastHtml.
 */
package com.dev.app.hala.turq;

final class Audio467072_StreamStatsCallback implements MetadataFetchTask.Listener {

	private final Audio467072 outer;

	private final AudioItem item;

	Audio467072_StreamStatsCallback(final Audio467072 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onStatsLoaded(StreamStats stats) {
		outer.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String url, int code) {
		// Every failure keeps the URL, so that it is not fetched again.
		switch (code) {
		// Only these three codes store the URL; any other code leaves lastHtml as it was.
		case MetadataFetchTask.ERROR_NOT_STATS:
		case MetadataFetchTask.ERROR_HTTP_STATUS:
		case MetadataFetchTask.ERROR_IO:
			outer.lastHtml = url;
			break;
		}
	}
}
