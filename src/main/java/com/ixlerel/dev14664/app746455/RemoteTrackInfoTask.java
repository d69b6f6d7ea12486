/*
 * Reads one URI's tags on the AsyncTask worker thread and hands the result, or null, to the
 * listener on the main thread.
 */
package com.ixlerel.dev14664.app746455;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track at a URI. */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public RemoteTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A task cancelled before it starts skips opening the source, which may mean a network
            // read.
            if (isCancelled()) {
                return null;
            }
            // Only the first URI is used; the empty header map sends no extra request headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A track the retriever cannot reach or read has no tags.
            return null;
        } finally {
            try {
                // The retriever is released on every path, including the early return and a failed
                // read.
                retriever.release();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // AsyncTask calls onCancelled instead of this method once the task is cancelled, so a
        // cancelled task never reaches the listener.
        listener.onTrackInfo(trackInfo);
    }
}
