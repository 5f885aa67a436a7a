package com.dev.app.hala.turq;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track info lookups: the tag readers for asset and remote tracks and the statistics
 * fetch for live streams. A screen keeps its running lookup in one field of this type, so the
 * progress dialog and onDestroy can cancel it. Results reach the listeners from onPostExecute, on
 * the UI thread; a cancelled task calls no listener.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Receives the tags of a track. A tag the file does not have is null.
     */
    interface Listener {
        void onTrackInfoLoaded(String title, String artist, String album, String year);

        void onTrackInfoFailed();
    }

    /**
     * Reads title, artist, album and year, in that order, from a retriever whose data source is set.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    /**
     * Hands the tags from readTags to the listener; null tags mean the file could not be read.
     */
    static void deliver(Listener listener, String[] tags) {
        if (tags == null) {
            listener.onTrackInfoFailed();
        } else {
            listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
