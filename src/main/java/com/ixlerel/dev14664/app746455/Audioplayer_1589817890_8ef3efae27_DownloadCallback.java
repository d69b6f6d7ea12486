package com.ixlerel.dev14664.app746455;

/**
 * Download listener for one item. Results are passed to the outer activity.
 */
final class Audioplayer_1589817890_8ef3efae27_DownloadCallback implements
		DownloadTasks.DownloadListener {
	final AudioItem val$item;

	Audioplayer_1589817890_8ef3efae27_DownloadCallback(
			Audioplayer_1589816505_f5b80f0e04 audioplayer, AudioItem audioitem) {
		this$0 = audioplayer;
		val$item = audioitem;
	}

	@Override
	public final void onError(String s, int i) {
		// keep the message only for these two error codes
		if (i == -3 || i == -1)
			this$0.lastBadHtml = s;
	}

	@Override
	public final void onDownloaded(DownloadResult loadresult) {
		// The item captured when the listener was created is passed with the result.
		this$0.onMetadataFetched(val$item, loadresult);
	}

	final Audioplayer_1589816505_f5b80f0e04 this$0;
}
