package com.mivorio.dev674080.app1023586;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file: {@code execute(url)}. */
public class RemoteMetadataTask extends TrackInfoTask {
    private final TrackInfoCallback callback;

    public RemoteMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A remote URL takes the header-map form of setDataSource; no extra headers are sent.
            retriever.setDataSource((String) params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs after success and failure alike.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
