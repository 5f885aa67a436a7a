/*
 * Runnable that removes the outer object's dialog and shows a long toast saying track info could
 * not be obtained.
 */
package com.dev.app.hala.turq;

import android.widget.Toast;

final class Audio467072_TrackInfoErrorTask implements Runnable {

	private final Audio467072 outer;

	Audio467072_TrackInfoErrorTask(final Audio467072 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
