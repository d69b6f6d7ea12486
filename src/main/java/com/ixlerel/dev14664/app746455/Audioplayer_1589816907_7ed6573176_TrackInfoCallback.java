/*
 * Success handler of a track-info lookup for one item. It copies the item's title and description
 * and the lookup's artist, album and year into the activity's trackInfo fields, then refreshes the
 * album image and play icon.
 */
package com.ixlerel.dev14664.app746455;

/**
 * Replaces dialog 3 with dialog 2, filled from the loaded track info.
 */
final class Audioplayer_1589816907_7ed6573176_TrackInfoCallback
    implements TrackInfoListener
{
    final Audioplayer_1589816907_7ed6573176 activity;
    final AudioItem item;

    Audioplayer_1589816907_7ed6573176_TrackInfoCallback (Audioplayer_1589816907_7ed6573176 activity, AudioItem item)

    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo (TrackInfo trackInfo)


    {
        // removeDialog also drops the managed instance of dialog 3, so a later showDialog(3)
        // builds it again.
        activity.removeDialog (3);
        activity.checkCancelActionButton ();
        // The title comes from the item, not from the lookup, even when trackInfo is non-null.
        activity.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blanked so values from an earlier track
        // are not shown.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for items.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setAlbumImage ();
        // The flag is true before showDialog, so code that runs while dialog 2 is created already
        // sees it.
        activity.showingTrackInfo = true;
        activity.setPlayIcon ();
        activity.showDialog (2);
    }
}
