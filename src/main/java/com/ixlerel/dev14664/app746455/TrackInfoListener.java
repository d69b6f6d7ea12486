/*
 * RemoteTrackInfoTask calls this from onPostExecute with what it read.
 */
package com.ixlerel.dev14664.app746455;

/** Receives, on the main thread, the tags a track-info task read; null when the track has none. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
