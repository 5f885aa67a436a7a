/*
 * Runnable that opens the track info dialog for an item whose only known details are its title and
 * description, and writes them into the outer activity's shared track info fields.
 */
package com.dev.app.hala.turq;

final class Audio467070_ShowTrackInfoTask implements Runnable
{
    final Audio467070 outer;
    final AudioItem    item;
    
    Audio467070_ShowTrackInfoTask(final Audio467070 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(Audio467070.DIALOG_TRACK_LOAD);
        this.outer.onTrackInfoWaitFinished();
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        // The other fields are emptied, so no earlier track's artist, album or year is shown.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.onTrackInfoChanged();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio467070.DIALOG_TRACK_INFO);
    }
}
