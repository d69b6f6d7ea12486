/*
 * Success path of the lookup for one item. The owner's trackInfo fields are set from the item and
 * the lookup, then the album image and play icon are refreshed before the dialog is shown.
 */
package com.ixlerel.dev14664.app746455;

/**
 * Fills the info fields from the track info for one item, then swaps the progress dialog for
 * the track-info dialog.
 */
final class Audioplayer_1589817890_8ef3efae27_TrackInfoCallback implements
		TrackInfoListener {
	final AudioItem item;

	Audioplayer_1589817890_8ef3efae27_TrackInfoCallback(
			Audioplayer_1589816505_f5b80f0e04 audioplayer, AudioItem audioitem) {
		owner = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// removeDialog also throws away the managed dialog instance, so showing that id again
		// later rebuilds it.
		owner.removeDialog(Audioplayer_1589816505_f5b80f0e04.DIALOG_DOWNLOADING_TRACK_INFO);
		owner.checkCancelActionButton();
		// The title field always takes the item's title, whatever the lookup returned.
		owner.trackInfoTitle = item.title;
		// Null track info leaves the title, album and artist fields blank instead of keeping the
		// previous item's values.
		if (trackinfo != null) {
			owner.trackInfoYear = trackinfo.title;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoArtist = trackinfo.artist;
		} else {
			// Empty strings, not null, so these fields look the same as on the error path.
			owner.trackInfoYear = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoArtist = "";
		}
		// The comment is always cleared, and the description always comes from the item.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Called after every text field is assigned, as in the error runnable.
		owner.setAlbumImage();
		// The flag is set before showDialog is called.
		owner.showingTrackInfo = true;
		owner.setPlayIcon();
		owner.showDialog(Audioplayer_1589816505_f5b80f0e04.DIALOG_TRACK_INFO);
	}

	final Audioplayer_1589816505_f5b80f0e04 owner;
}
