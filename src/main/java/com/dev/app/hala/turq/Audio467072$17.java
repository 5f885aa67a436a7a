package com.dev.app.hala.turq;

final class Audio467072$17 implements DataCallback {

	private final Audio467072 outer;

	private final AudioItem item;

	Audio467072$17(final Audio467072 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(PlaylistInfo playlistInfo) {
		// With no playlist info, artist, album and year are blanked instead of left over from a
		// previous track.
		outer.removeDialog(3);
		outer.hideTrackInfoProgress();
		
		outer.trackInfoTitle = item.title;
		if (playlistInfo != null) {
			outer.trackInfoArtist = playlistInfo.artist;
			outer.trackInfoAlbum = playlistInfo.album;
			outer.trackInfoYear = playlistInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// The fields are filled before the display refresh, and showingTrackInfo is set before the
		// dialog opens.
		outer.refreshTrackInfoDisplay();
		outer.showingTrackInfo = true;
		outer.resetTrackInfoFields();
		outer.showDialog(2);
	}
}
