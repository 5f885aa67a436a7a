package com.dev.app.hala.turq;

final class Audio467074_TrackInfoCallback implements TrackInfoTask.Listener {
	final Audio467074 outer;
	
	Audio467074_TrackInfoCallback(Audio467074 pOuter, AudioItem pItem) {
		super();
		outer = pOuter;
		item = pItem;
	}

	public final AudioItem item;

	@Override
	public final void onTrackInfoLoaded(String title, String artist, String album, String year) {
		outer.removeDialog(Audio467074.DIALOG_GET_TRACK_INFO_ID);

    	outer.onTrackInfoWaitFinished();
    	
    	outer.trackInfoTitle = item.title;
    	outer.trackInfoArtist = artist;
    	outer.trackInfoAlbum = album;
    	outer.trackInfoYear = year;
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
    	// Every track info field is set before these calls and showDialog, so the dialog shows
    	// this item.
    	outer.onTrackInfoChanged();
    	outer.showingTrackInfo = true;
    	outer.prepareTrackInfoDialog();
    	outer.showDialog(Audio467074.DIALOG_TRACK_INFO_ID);
	}

	@Override
	public final void onTrackInfoFailed() {
		// A failed lookup blanks artist, album and year instead of keeping the previous track's
		// values.
		onTrackInfoLoaded(null, "", "", "");
	}
}
