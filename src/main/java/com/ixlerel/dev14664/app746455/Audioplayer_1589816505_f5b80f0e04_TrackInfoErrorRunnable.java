/*
 * Fallback run when track info for an item cannot be looked up. It performs the same dialog swap
 * as the track-info callback, but fills the owner's fields from the item alone.
 */
package com.ixlerel.dev14664.app746455;

final class Audioplayer_1589816505_f5b80f0e04_TrackInfoErrorRunnable
        implements Runnable
    {

        Audioplayer_1589816505_f5b80f0e04_TrackInfoErrorRunnable(Audioplayer_1589816505_f5b80f0e04 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        /**
         * Shows the same dialog as the success path, but only the item's title and description are
         * set. All other fields are reset to empty so values from an earlier track do not appear.
         */
        @Override
        public final void run()
        {
            owner.removeDialog(Audioplayer_1589816505_f5b80f0e04.DIALOG_DOWNLOADING_TRACK_INFO);
            owner.checkCancelActionButton();
            owner.setPlayIcon();
            owner.trackInfoTitle = item.title;
            // Empty strings rather than null, matching the callback's null-info case, so readers
            // of these fields get the same values either way.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.setAlbumImage();
            // Set before showDialog, so the flag is true while the dialog is created.
            owner.showingTrackInfo = true;
            owner.showDialog(Audioplayer_1589816505_f5b80f0e04.DIALOG_TRACK_INFO);
        }

        final Audioplayer_1589816505_f5b80f0e04 owner;
        final AudioItem item;
    }
