package com.dev.app.hala.turq;

import android.widget.Toast;

final class Audio467070$19 implements Runnable
{
    final Audio467070 this$0;
    
    Audio467070$19(final Audio467070 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
