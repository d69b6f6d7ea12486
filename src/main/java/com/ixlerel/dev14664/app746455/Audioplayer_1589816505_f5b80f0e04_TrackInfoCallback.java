/*
 * Success path of a track-info lookup for one AudioItem. It replaces the downloading progress
 * dialog with the track-info dialog after copying the item's and the lookup's values into the
 * owner's shared trackInfo fields. Every field is assigned before showDialog runs, so code that
 * builds the dialog sees only this item's values.
 */
package com.ixlerel.dev14664.app746455;

final class Audioplayer_1589816505_f5b80f0e04_TrackInfoCallback implements TrackInfoListener
    {

        Audioplayer_1589816505_f5b80f0e04_TrackInfoCallback(Audioplayer_1589816505_f5b80f0e04 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        /**
         * Fills the owner's track-info fields, then removes the progress dialog and shows the
         * track-info dialog. Title and description always come from the item. A null trackInfo blanks
         * artist, album and year so earlier values are not shown.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Runs first. removeDialog also discards the managed dialog instance, so a later
            // showDialog with that id creates the dialog again.
            owner.removeDialog(Audioplayer_1589816505_f5b80f0e04.DIALOG_DOWNLOADING_TRACK_INFO);
            owner.checkCancelActionButton();
            owner.trackInfoTitle = item.title;
            if (trackInfo != null)
            {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else
            {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            // Cleared on every item path, so a shoutcast value set elsewhere never carries into
            // this dialog.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.setAlbumImage();
            // Set before showDialog, so the flag is already true while the dialog is being
            // created.
            owner.showingTrackInfo = true;
            owner.setPlayIcon();
            owner.showDialog(Audioplayer_1589816505_f5b80f0e04.DIALOG_TRACK_INFO);
        }

        final Audioplayer_1589816505_f5b80f0e04 owner;
        final AudioItem item;
    }
