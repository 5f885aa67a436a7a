/*
 * Receives the result of a tag lookup for one item and shows it in the outer activity's track info
 * dialog. A failed lookup takes the same path with blank tags, so the dialog still opens.
 */
package com.dev.app.hala.turq;

final class Audio467070_TrackInfoCallback implements TrackInfoTask.Listener
{
    final Audio467070 outer;
    final AudioItem    item;
    
    Audio467070_TrackInfoCallback(final Audio467070 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final String title, final String artist, final String album, final String year) {
        this.outer.removeDialog(Audio467070.DIALOG_TRACK_LOAD);
        this.outer.onTrackInfoWaitFinished();
        // The item's own title is always shown; the title argument is not used.
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = artist;
        this.outer.trackInfoAlbum = album;
        this.outer.trackInfoYear = year;
        // Always cleared on this path.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.onTrackInfoChanged();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(Audio467070.DIALOG_TRACK_INFO);
    }
    
    @Override
    public final void onTrackInfoFailed() {
        // For example, a failed read gives artist, album and year as "", with the item's title and
        // description, and the info dialog still opens.
        onTrackInfoLoaded(null, "", "", "");
    }
}
