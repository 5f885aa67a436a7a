package com.dev.app.hala.turq;

final class Audio467077_ShowTrackInfoTask implements Runnable {
    final Audio467077 activity;
    final AudioItem item;

    Audio467077_ShowTrackInfoTask(Audio467077 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Uses the same field values as the failure path of the tag listener, with the title
        // and description taken from the item.
        this.activity.removeDialog(Audio467077.DIALOG_GETTING_TRACK_INFO);
        this.activity.onTrackInfoWaitFinished();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.onTrackInfoChanged();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio467077.DIALOG_TRACK_INFO);
    }
}
