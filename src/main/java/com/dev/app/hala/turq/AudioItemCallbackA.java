package com.dev.app.hala.turq;

final class AudioItemCallbackA implements MetadataFetchTask.Listener{
	final Audio467075 outer;
	final AudioItem item;
	AudioItemCallbackA( final Audio467075 outer, final AudioItem item){
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onError( final String response, final int responseCode){
		// For every failure code (-3, -2, -1) the stream URL is kept in outer.lastHtml.
		if ((responseCode == -3)
			|| (responseCode == -2)
			|| (responseCode == -1)){
			outer.lastHtml = response;
	    }
	}
	@Override
	public final void onStatsLoaded( final StreamStats stats){
		outer.postTrackInfo( item, stats);
	}
}
