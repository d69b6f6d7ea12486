package com.ixlerel.dev14664.app746455;

/**
 * Runnable that opens dialog 2 with only the item's title and description. The tag fields are
 * blank.
 */
final class Audioplayer_1589817890_8ef3efae27$18
		implements Runnable {
	final AudioItem val$item;

	Audioplayer_1589817890_8ef3efae27$18(
			Audioplayer_1589817890_8ef3efae27 audioplayer, AudioItem audioitem) {
		this$0 = audioplayer;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1589817890_8ef3efae27.access$4500(this$0);
		Audioplayer_1589817890_8ef3efae27.access$4700(this$0);
		this$0.infoItemTitle = val$item.title;
		this$0.infoTitle = "";
		this$0.infoAlbum = "";
		this$0.infoArtist = "";
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		Audioplayer_1589817890_8ef3efae27.access$4300(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Audioplayer_1589817890_8ef3efae27 this$0;
}
