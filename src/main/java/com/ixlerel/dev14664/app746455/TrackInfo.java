/*
 * One static factory fills five public string fields from a retriever that already has its data
 * source set. Callers read the fields directly.
 */
package com.ixlerel.dev14664.app746455;

import android.media.MediaMetadataRetriever;

/** The tags of one track, as the track-info dialog shows them. Any tag may be null. */
public class TrackInfo {

    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;

    /**
     * Reads the tags of the retriever's data source; null when it has none of them.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a tag the source lacks, which is why every field may be
        // null.
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        // A single tag, such as only the year, is enough to return the object; null is returned
        // only when all five tags are missing.
        if (info.title == null && info.artist == null && info.album == null
                && info.year == null && info.genre == null) {
            return null;
        }
        return info;
    }
}
