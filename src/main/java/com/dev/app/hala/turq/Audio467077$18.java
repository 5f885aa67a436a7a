package com.dev.app.hala.turq;

final class Audio467077$18 implements Runnable {
    final Audio467077 activity;
    final AudioItem val$item;

    Audio467077$18(Audio467077 audio467077, AudioItem audioItem) {
        this.activity = audio467077;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Uses the same field values as the failure path of the tag listener, with the title
        // and description taken from the item.
        this.activity.removeDialog(3);
        this.activity.onTrackInfoWaitFinished();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.val$item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.val$item.description;
        this.activity.onTrackInfoChanged();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
