/*
 * Runnable that clears dialog 3 and the wait state, then shows dialog 2 with only the item's title
 * and description, setting artist, album, year and shoutcast to empty strings.
 */
package com.dev.app.hala.turq;

final class ShowTrackInfoTask implements Runnable{
	final Audio467075 outer;
	final AudioItem item;
	ShowTrackInfoTask( final Audio467075 outer, final AudioItem item){
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void run(){
		outer.removeDialog( 3);
		outer.onTrackInfoWaitFinished();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist="";
		outer.trackInfoAlbum="";
		outer.trackInfoYear="";
    	outer.trackInfoShoutcast="";
        outer.trackInfoDescription= item.description;
    	outer.onTrackInfoChanged();
		outer.showingTrackInfo = true;
	    outer.showDialog( 2);
	}
}
