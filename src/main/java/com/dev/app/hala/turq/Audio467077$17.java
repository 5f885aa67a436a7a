package com.dev.app.hala.turq;

final class Audio467077$17 implements DataCallback {
    final Audio467077 activity;
    final AudioItem val$item;

    Audio467077$17(Audio467077 audio467077, AudioItem audioItem) {
        this.activity = audio467077;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(PlaylistInfo playlistInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown, so the two are
        // never up together.
        this.activity.removeDialog(3);
        this.activity.stopTitleBlink();
        this.activity.trackInfoTitle = this.val$item.title;
        if (playlistInfo != null) {
            this.activity.trackInfoArtist = playlistInfo.artist;
            this.activity.trackInfoAlbum = playlistInfo.album;
            this.activity.trackInfoYear = playlistInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always cleared, whatever the lookup returned.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.val$item.description;
        this.activity.refreshTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showRefreshAction();
        this.activity.showDialog(2);
    }
}
