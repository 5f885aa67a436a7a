package com.dev.app.hala.turq;

import android.widget.Toast;

final class Audio467077_TrackInfoErrorTask implements Runnable {
    final Audio467077 activity;

    Audio467077_TrackInfoErrorTask(Audio467077 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Only removes the lookup dialog and shows a toast; the track info fields keep their previous
        // values.
        this.activity.removeDialog(Audio467077.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
