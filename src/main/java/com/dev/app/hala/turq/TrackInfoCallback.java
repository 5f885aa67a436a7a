/*
 * Listener that fills the outer activity's track-info fields once lookup ends, taking the title
 * and description from the item and the rest from the lookup, then shows the dialog.
 */
package com.dev.app.hala.turq;

final class TrackInfoCallback implements TrackInfoTask.Listener{
	final Audio467075 outer;
	final AudioItem item;
	TrackInfoCallback( final Audio467075 outer, final AudioItem item){
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onTrackInfoLoaded( final String title, final String artist, final String album, final String year){
	  	outer.removeDialog( 3);
	  	outer.onTrackInfoWaitFinished();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = artist;
		outer.trackInfoAlbum = album;
		outer.trackInfoYear = year;
    	outer.trackInfoShoutcast="";
        outer.trackInfoDescription= item.description;
    	outer.onTrackInfoChanged();
		outer.showingTrackInfo = true;
	    outer.prepareTrackInfoDialog();
	    outer.showDialog( 2);
  }
	@Override
	public final void onTrackInfoFailed(){
		// Failure reuses the success path with empty details; the null title is not used, since
		// the title always comes from the item.
		onTrackInfoLoaded( null, "", "", "");
	}
}
