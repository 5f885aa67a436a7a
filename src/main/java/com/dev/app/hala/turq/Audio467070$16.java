package com.dev.app.hala.turq;

/**
 * Routes the stream statistics for the captured item back to the outer activity.
 */
final class Audio467070$16 implements MetadataFetchTask.Listener
{
    final Audio467070 this$0;
    final AudioItem    val$item;
    
    Audio467070$16(final Audio467070 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onStatsLoaded(final StreamStats stats) {
        this.this$0.showTrackInfo(this.val$item, stats);
    }
    
    @Override
    public final void onError(final String html, final int code) {
        // The response is kept only for error codes -3 and -1
        if (code != -3 && code != -1) {
            return;
        }
        // Other error codes leave the previous value in place.
        this.this$0.lastBadHtml = html;
    }
}
