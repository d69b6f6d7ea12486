package com.ixlerel.dev14664.app746455;

/**
 * Fills the info fields from the track info for one item, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1589817890_8ef3efae27$17 implements
		TrackInfoListener {
	final AudioItem val$item;

	Audioplayer_1589817890_8ef3efae27$17(
			Audioplayer_1589817890_8ef3efae27 audioplayer, AudioItem audioitem) {
		this$0 = audioplayer;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audioplayer_1589817890_8ef3efae27.access$4500(this$0);
		this$0.infoItemTitle = val$item.title;
		// Null track info leaves the title, album and artist fields blank instead of keeping the
		// previous item's values.
		if (trackinfo != null) {
			this$0.infoTitle = trackinfo.title;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoArtist = trackinfo.artist;
		} else {
			this$0.infoTitle = "";
			this$0.infoAlbum = "";
			this$0.infoArtist = "";
		}
		// The comment is always cleared, and the description always comes from the item.
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		Audioplayer_1589817890_8ef3efae27.access$4300(this$0);
		// The flag is set before showDialog(2) is called.
		this$0.showingTrackInfo = true;
		Audioplayer_1589817890_8ef3efae27.access$4700(this$0);
		this$0.showDialog(2);
	}

	final Audioplayer_1589817890_8ef3efae27 this$0;
}
