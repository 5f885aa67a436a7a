package com.dev.app.hala.turq;

final class Audio467070$18 implements Runnable
{
    final Audio467070 this$0;
    final AudioItem    val$item;
    
    Audio467070$18(final Audio467070 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.onTrackInfoWaitFinished();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.onTrackInfoChanged();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
