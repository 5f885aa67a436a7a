package com.dev.app.hala.turq;

final class Audio467077_StreamStatsCallback implements MetadataFetchTask.Listener {
    final Audio467077 activity;
    final AudioItem item;

    Audio467077_StreamStatsCallback(Audio467077 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStatsLoaded(StreamStats streamStats) {
        this.activity.trackInfoLoaded(this.item, streamStats);
    }

    @Override
    public final void onError(String url, int code) {
        // Only a page that is no statistics page or cannot be read keeps the URL; other errors
        // are dropped here.
        if (code == MetadataFetchTask.ERROR_NOT_STATS || code == MetadataFetchTask.ERROR_IO) {
            this.activity.lastBadHtml = url;
        }
    }
}
