/*
 * Listens for a track info lookup on one audio item, then fills the activity's track info fields
 * and opens its info dialog once the lookup ends. A failed lookup takes the same path as a
 * successful one, with blank artist, album and year.
 */
package com.dev.app.hala.turq;

final class Audio467077_TrackInfoCallback implements TrackInfoTask.Listener {
    final Audio467077 activity;
    final AudioItem item;

    Audio467077_TrackInfoCallback(Audio467077 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(String title, String artist, String album, String year) {
        // The lookup dialog is removed before the fields are filled and the info dialog is
        // shown, so the two are never up together.
        this.activity.removeDialog(Audio467077.DIALOG_GETTING_TRACK_INFO);
        this.activity.onTrackInfoWaitFinished();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = artist;
        this.activity.trackInfoAlbum = album;
        this.activity.trackInfoYear = year;
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.onTrackInfoChanged();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(Audio467077.DIALOG_TRACK_INFO);
    }

    @Override
    public final void onTrackInfoFailed() {
        // The null title is never read, because the title always comes from the item.
        onTrackInfoLoaded(null, "", "", "");
    }
}
