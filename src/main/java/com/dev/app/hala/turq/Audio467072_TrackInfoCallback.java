/*
 * Listener for one AudioItem's track info: on success it copies the item's title and description
 * and the found artist, album and year into the outer object's fields, then rebuilds and shows its
 * info dialog. Failure takes the same path with blank tags.
 */
package com.dev.app.hala.turq;

final class Audio467072_TrackInfoCallback implements TrackInfoTask.Listener {

	private final Audio467072 outer;

	private final AudioItem item;

	Audio467072_TrackInfoCallback(final Audio467072 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(String title, String artist, String album, String year) {
		outer.removeDialog(3);
		outer.onTrackInfoWaitFinished();
		
		// The title comes from the item; the title argument is ignored.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = artist;
		outer.trackInfoAlbum = album;
		outer.trackInfoYear = year;
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.onTrackInfoChanged();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

	@Override
	public final void onTrackInfoFailed() {
		// With no tags, artist, album and year are blanked instead of left over from a previous
		// track.
		onTrackInfoLoaded(null, "", "", "");
	}
}
