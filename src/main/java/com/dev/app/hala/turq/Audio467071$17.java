package com.dev.app.hala.turq;

final class Audio467071$17 implements TrackInfoTask.Listener
{
    final Audio467071 this$0;
    final AudioItem    val$item;
    
    Audio467071$17(final Audio467071 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final String title, final String artist, final String album, final String year) {
        this.this$0.removeDialog(3);
        this.this$0.onTrackInfoWaitFinished();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = artist;
        this.this$0.trackInfoAlbum = album;
        this.this$0.trackInfoYear = year;
        // Always cleared on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.onTrackInfoChanged();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
    
    @Override
    public final void onTrackInfoFailed() {
        onTrackInfoLoaded(null, "", "", "");
    }
}
