/*
 * Receives the outcome of a statistics fetch for one item. On success it passes the item and the
 * statistics to outer.postTrackInfo. On a failure whose code is not-stats, HTTP status or I/O, it
 * stores the URL in outer.lastHtml.
 */
package com.dev.app.hala.turq;

final class StreamStatsCallback implements MetadataFetchTask.Listener{
	final Audio467075 outer;
	final AudioItem item;
	StreamStatsCallback( final Audio467075 outer, final AudioItem item){
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onError( final String url, final int code){
		// For every failure code the stream URL is kept in outer.lastHtml.
		if ((code == MetadataFetchTask.ERROR_NOT_STATS)
			|| (code == MetadataFetchTask.ERROR_HTTP_STATUS)
			|| (code == MetadataFetchTask.ERROR_IO)){
			outer.lastHtml = url;
	    }
	}
	@Override
	public final void onStatsLoaded( final StreamStats stats){
		outer.postTrackInfo( item, stats);
	}
}
