/*
 * Used when there is no lookup result. The progress dialog is removed, the owner's fields are
 * filled from the item alone, and the track-info dialog is shown.
 */
package com.ixlerel.dev14664.app746455;

/**
 * Runnable that opens the track-info dialog with only the item's title and description. The tag
 * fields are blank.
 */
final class Audioplayer_1589817890_8ef3efae27_TrackInfoErrorRunnable
		implements Runnable {
	final AudioItem item;

	Audioplayer_1589817890_8ef3efae27_TrackInfoErrorRunnable(
			Audioplayer_1589816505_f5b80f0e04 audioplayer, AudioItem audioitem) {
		owner = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audioplayer_1589816505_f5b80f0e04.DIALOG_DOWNLOADING_TRACK_INFO);
		owner.checkCancelActionButton();
		owner.setPlayIcon();
		owner.trackInfoTitle = item.title;
		// Empty strings, not null, matching the callback when its trackinfo is null.
		owner.trackInfoYear = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoArtist = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setAlbumImage();
		// Set before showDialog, as in the callback.
		owner.showingTrackInfo = true;
		owner.showDialog(Audioplayer_1589816505_f5b80f0e04.DIALOG_TRACK_INFO);
	}

	final Audioplayer_1589816505_f5b80f0e04 owner;
}
