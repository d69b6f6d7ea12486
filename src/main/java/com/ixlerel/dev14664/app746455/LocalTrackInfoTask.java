/*
 * doInBackground opens a MediaMetadataRetriever on the asset's byte range and turns its tags into
 * a TrackInfo with TrackInfo.read. onPostExecute passes that TrackInfo, or null, to the listener.
 * The task closes the descriptor it is given, so a caller must not reuse it.
 */
package com.ixlerel.dev14664.app746455;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track. */
public class LocalTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public LocalTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A task cancelled before it starts reads nothing, but the finally block still
            // releases the retriever and closes the descriptor.
            if (isCancelled()) {
                return null;
            }
            // An asset descriptor can point into a larger file, so the offset and length keep the
            // retriever to the asset's own bytes.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A file the retriever cannot read has no tags.
            return null;
        } finally {
            try {
                retriever.release();
                descriptor.close();
            } catch (IOException e) {
                // nothing left to do with them
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // The listener gets null when reading failed or was cancelled before it began.
        listener.onTrackInfo(trackInfo);
    }
}
