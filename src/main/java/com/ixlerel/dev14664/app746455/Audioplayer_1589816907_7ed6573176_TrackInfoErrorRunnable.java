/*
 * Runnable for when the lookup yields nothing usable. It performs the same dialog swap as the
 * track-info callback, but with no looked-up values.
 */
package com.ixlerel.dev14664.app746455;

/**
 * Fallback that shows dialog 2 with only the item's title and description. Every other field is
 * blank.
 */
final class Audioplayer_1589816907_7ed6573176_TrackInfoErrorRunnable
    implements Runnable
{
    final Audioplayer_1589816907_7ed6573176 activity;
    final AudioItem item;

    Audioplayer_1589816907_7ed6573176_TrackInfoErrorRunnable (Audioplayer_1589816907_7ed6573176 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run ()

    {
        activity.removeDialog (3);
        activity.checkCancelActionButton ();
        activity.setPlayIcon ();
        activity.trackInfoTitle = item.title;
        // Empty strings, not null, matching the callback's null-info branch.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setAlbumImage ();
        // Set before showDialog, as in the callback.
        activity.showingTrackInfo = true;
        activity.showDialog (2);
    }
}
