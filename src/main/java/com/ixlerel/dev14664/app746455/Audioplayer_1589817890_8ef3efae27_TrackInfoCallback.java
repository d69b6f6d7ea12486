package com.ixlerel.dev14664.app746455;

/**
 * Fills the info fields from the track info for one item, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1589817890_8ef3efae27_TrackInfoCallback implements
		TrackInfoListener {
	final AudioItem val$item;

	Audioplayer_1589817890_8ef3efae27_TrackInfoCallback(
			Audioplayer_1589816505_f5b80f0e04 audioplayer, AudioItem audioitem) {
		this$0 = audioplayer;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.checkCancelActionButton();
		this$0.trackInfoTitle = val$item.title;
		// Null track info leaves the title, album and artist fields blank instead of keeping the
		// previous item's values.
		if (trackinfo != null) {
			this$0.trackInfoYear = trackinfo.title;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoArtist = trackinfo.artist;
		} else {
			this$0.trackInfoYear = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoArtist = "";
		}
		// The comment is always cleared, and the description always comes from the item.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.setAlbumImage();
		// The flag is set before showDialog(2) is called.
		this$0.showingTrackInfo = true;
		this$0.setPlayIcon();
		this$0.showDialog(2);
	}

	final Audioplayer_1589816505_f5b80f0e04 this$0;
}
