package com.dev.app.hala.turq;

final class Audio467074$18 implements Runnable {
	final Audio467074 outer;
	
	Audio467074$18(Audio467074 pOuter, AudioItem pItem) {
		super();
		outer = pOuter;
		item = pItem;
	}

	public final AudioItem item;
	
	/**
	 * Only the item's title and description are known here; the other fields are blanked so
	 * nothing from an earlier track remains.
	 */
	public final void run() {
		outer.removeDialog(3);

    	outer.onTrackInfoWaitFinished();
    	outer.prepareTrackInfoDialog();
    	
    	outer.trackInfoTitle = item.title;
    	outer.trackInfoArtist = "";
    	outer.trackInfoAlbum = "";
    	outer.trackInfoYear = "";
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
    	outer.onTrackInfoChanged();
    	outer.showingTrackInfo = true;
    	outer.showDialog(2);
	}
}
