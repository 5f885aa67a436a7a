package com.dev.app.hala.turq;

final class TrackInfoCallback implements DataCallback{
	final Audio467075 outer;
	final AudioItem item;
	TrackInfoCallback( final Audio467075 outer, final AudioItem item){
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onData( final PlaylistInfo trackAudioInfo){
	  	outer.removeDialog( 3);
	  	outer.onTrackInfoWaitFinished();
		outer.trackInfoTitle = item.title;
		if (trackAudioInfo != null){
			outer.trackInfoArtist = trackAudioInfo.artist;
			outer.trackInfoAlbum = trackAudioInfo.album;
			outer.trackInfoYear = trackAudioInfo.year;
		}else{
			outer.trackInfoArtist="";
			outer.trackInfoAlbum="";
			outer.trackInfoYear="";
		}
    	outer.trackInfoShoutcast="";
        outer.trackInfoDescription= item.description;
    	outer.onTrackInfoChanged();
		outer.showingTrackInfo = true;
	    outer.prepareTrackInfoDialog();
	    outer.showDialog( 2);
  }
}
