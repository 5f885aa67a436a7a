package com.dev.app.hala.turq;

final class Audio467072$16 implements MetadataFetchTask.Listener {

	private final Audio467072 outer;

	private final AudioItem item;

	Audio467072$16(final Audio467072 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onStatsLoaded(StreamStats stats) {
		outer.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String errorMessage, int errorMajorId) {
		// Every failure (-3, -2, -1) keeps the message, so that URL is not fetched again.
		switch (errorMajorId) {
		case -3:
		case -2:
		case -1:
			outer.lastHtml = errorMessage;
			break;
		}
	}
}
