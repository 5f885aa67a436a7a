/*
 * Ends a failed track info lookup: it removes the lookup dialog and shows a long toast, leaving
 * the activity's track info fields unchanged.
 */
package com.dev.app.hala.turq;

import android.widget.Toast;

final class Audio467070_TrackInfoErrorTask implements Runnable
{
    final Audio467070 outer;
    
    Audio467070_TrackInfoErrorTask(final Audio467070 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(Audio467070.DIALOG_TRACK_LOAD);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
