package com.dev.app.hala.turq;

final class Audio467074$17 implements DataCallback {
	final Audio467074 outer;
	
	Audio467074$17(Audio467074 pOuter, AudioItem pItem) {
		super();
		outer = pOuter;
		item = pItem;
	}

	public final AudioItem item;

	@Override
	public final void onData(PlaylistInfo playlistInfo) {
		outer.removeDialog(3);

    	Audio467074.access$5300(outer);
    	
    	outer.trackInfoTitle = item.title;
    	// A null playlistInfo blanks artist, album and year instead of keeping the previous
    	// track's values.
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
    	// Every track info field is set before these calls and showDialog(2), so the dialog shows
    	// this item.
    	Audio467074.access$5100(outer);
    	outer.showingTrackInfo = true;
    	Audio467074.access$5500(outer);
    	outer.showDialog(2);
	}
}
