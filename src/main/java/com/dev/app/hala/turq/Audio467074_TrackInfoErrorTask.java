package com.dev.app.hala.turq;

import android.widget.Toast;

final class Audio467074_TrackInfoErrorTask implements Runnable {
	final Audio467074 outer;
	
	Audio467074_TrackInfoErrorTask(Audio467074 pOuter) {
		super();
		outer = pOuter;
	}

	public final void run() {
		// The pending lookup dialog is dismissed before the failure toast appears.
		outer.removeDialog(Audio467074.DIALOG_GET_TRACK_INFO_ID);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
