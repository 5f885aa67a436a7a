package com.dev.app.hala.turq;

final class Audio467077$16 implements MetadataFetchTask.Listener {
    final Audio467077 activity;
    final AudioItem val$item;

    Audio467077$16(Audio467077 audio467077, AudioItem audioItem) {
        this.activity = audio467077;
        this.val$item = audioItem;
    }

    @Override
    public final void onStatsLoaded(StreamStats streamStats) {
        this.activity.trackInfoLoaded(this.val$item, streamStats);
    }

    @Override
    public final void onError(String detailedMessage, int errorCode) {
        // Only codes -3 and -1 keep the detailed message; other errors are dropped here.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = detailedMessage;
        }
    }
}
