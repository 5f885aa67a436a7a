package com.dev.app.hala.turq;

final class Audio467077$17 implements TrackInfoTask.Listener {
    final Audio467077 activity;
    final AudioItem val$item;

    Audio467077$17(Audio467077 audio467077, AudioItem audioItem) {
        this.activity = audio467077;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(String title, String artist, String album, String year) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown, so the two are
        // never up together.
        this.activity.removeDialog(3);
        this.activity.onTrackInfoWaitFinished();
        this.activity.trackInfoTitle = this.val$item.title;
        this.activity.trackInfoArtist = artist;
        this.activity.trackInfoAlbum = album;
        this.activity.trackInfoYear = year;
        // Always cleared, whatever the lookup returned.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.val$item.description;
        this.activity.onTrackInfoChanged();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }

    @Override
    public final void onTrackInfoFailed() {
        onTrackInfoLoaded(null, "", "", "");
    }
}
