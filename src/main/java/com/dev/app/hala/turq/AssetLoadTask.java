package com.dev.app.hala.turq;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset track. The screen opens the asset with AssetManager.openFd and
 * hands over the descriptor, which this task closes when it is done.
 */
final class AssetLoadTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    AssetLoadTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The retriever throws for data it cannot read.
            e.printStackTrace();
            return null;
        } finally {
            try {
                afd.close();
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
