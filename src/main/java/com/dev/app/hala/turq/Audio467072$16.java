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
		// Only -3 and -1 keep the message. Every other id is ignored.
		switch (errorMajorId) {
		case -3:
		case -1:
			outer.lastHtml = errorMessage;
			break;
		}
	}
}
