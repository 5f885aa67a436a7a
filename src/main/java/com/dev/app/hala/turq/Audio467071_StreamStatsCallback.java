package com.dev.app.hala.turq;

/**
 * Routes the stream statistics for the captured item back to the outer activity.
 */
final class Audio467071_StreamStatsCallback implements MetadataFetchTask.Listener
{
    final Audio467071 outer;
    final AudioItem    item;
    
    Audio467071_StreamStatsCallback(final Audio467071 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onStatsLoaded(final StreamStats stats) {
        this.outer.showTrackInfo(this.item, stats);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // The URL is kept only when its page is no statistics page or cannot be read
        if (code != MetadataFetchTask.ERROR_NOT_STATS && code != MetadataFetchTask.ERROR_IO) {
            return;
        }
        // Other error codes leave the previous value in place.
        this.outer.lastBadHtml = url;
    }
}
