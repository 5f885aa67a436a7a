/*
 * On a failed lookup, removes dialog 3 of the outer activity and shows a long toast; no track info
 * field changes.
 */
package com.dev.app.hala.turq;

import android.widget.Toast;

final class Audio467071_TrackInfoErrorTask implements Runnable
{
    final Audio467071 outer;
    
    Audio467071_TrackInfoErrorTask(final Audio467071 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
