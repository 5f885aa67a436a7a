/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.dev.app.hala.turq;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable{
	final Audio467075 outer;
	TrackInfoErrorTask( final Audio467075 outer){
		this.outer = outer;
	}
	@Override
	public final void run() {
		outer.removeDialog( 3);
  	  	Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
