/*
 * Runnable that dismisses dialog 3, ends the wait and shows dialog 2 for an item known only by its
 * title and description.
 */
package com.dev.app.hala.turq;

final class Audio467072_ShowTrackInfoTask implements Runnable {

	private final Audio467072 outer;

	private final AudioItem item;

	Audio467072_ShowTrackInfoTask(final Audio467072 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.onTrackInfoWaitFinished();
		
		// The dialog is prepared first, so the values assigned below are the ones shown.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;                  
		// Blank values replace any earlier track's artist, album, year and stream text.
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
