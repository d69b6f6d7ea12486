package com.ixlerel.dev14664.app746455;

/**
 * Runnable that opens dialog 2 with only the item's title and description. The tag fields are
 * blank.
 */
final class Audioplayer_1589817890_8ef3efae27_TrackInfoErrorRunnable
		implements Runnable {
	final AudioItem val$item;

	Audioplayer_1589817890_8ef3efae27_TrackInfoErrorRunnable(
			Audioplayer_1589816505_f5b80f0e04 audioplayer, AudioItem audioitem) {
		this$0 = audioplayer;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.checkCancelActionButton();
		this$0.setPlayIcon();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoYear = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoArtist = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.setAlbumImage();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audioplayer_1589816505_f5b80f0e04 this$0;
}
