package com.dev.app.hala.turq;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is not a bundled asset: an http or https URL is read over the
 * network, anything else is taken as a file path.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String, String[]> {
    private final Listener listener;

    RemoteTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        String source = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source.startsWith("http://") || source.startsWith("https://")) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The retriever throws for a source it cannot reach or read.
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
