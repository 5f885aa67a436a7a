/*
 * Closes the wait dialog, loads the given item's title and description into the outer screen's
 * track info fields with the other fields blank, then shows the track info dialog.
 */
package com.dev.app.hala.turq;

final class Audio467074_ShowTrackInfoTask implements Runnable {
	final Audio467074 outer;
	
	Audio467074_ShowTrackInfoTask(Audio467074 pOuter, AudioItem pItem) {
		super();
		outer = pOuter;
		item = pItem;
	}

	public final AudioItem item;
	
	public final void run() {
		outer.removeDialog(Audio467074.DIALOG_GET_TRACK_INFO_ID);

    	outer.onTrackInfoWaitFinished();
    	outer.prepareTrackInfoDialog();
    	
    	outer.trackInfoTitle = item.title;
    	// Artist, album, year and shoutcast are blanked so values from a previously shown track do
    	// not carry over.
    	outer.trackInfoArtist = "";
    	outer.trackInfoAlbum = "";
    	outer.trackInfoYear = "";
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
    	outer.onTrackInfoChanged();
    	outer.showingTrackInfo = true;
    	outer.showDialog(Audio467074.DIALOG_TRACK_INFO_ID);
	}
}
