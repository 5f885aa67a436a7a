package com.dev.app.hala.turq;

import android.widget.Toast;

final class Audio467074$19 implements Runnable {
	final Audio467074 outer;
	
	Audio467074$19(Audio467074 pOuter) {
		super();
		outer = pOuter;
	}

	public final void run() {
		// The pending dialog 3 is dismissed before the failure toast appears.
		outer.removeDialog(3);
		Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);

		toast.show();
	}
}
