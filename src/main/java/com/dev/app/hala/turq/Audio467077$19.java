package com.dev.app.hala.turq;

import android.widget.Toast;

final class Audio467077$19 implements Runnable {
    final Audio467077 activity;

    Audio467077$19(Audio467077 audio467077) {
        this.activity = audio467077;
    }

    @Override
    public final void run() {
        // Only removes dialog 3 and shows a toast; the track info fields keep their previous
        // values.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
