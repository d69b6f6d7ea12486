/*
 * Success forwards the result with the stored item to onMetadataFetched. Failure is recorded only
 * for two codes, and then only as the URI.
 */
package com.ixlerel.dev14664.app746455;

/**
 * Download listener for one item. Results are passed to the outer activity.
 */
final class Audioplayer_1589817890_8ef3efae27_DownloadCallback implements
		DownloadTasks.DownloadListener {
	final AudioItem item;

	Audioplayer_1589817890_8ef3efae27_DownloadCallback(
			Audioplayer_1589816505_f5b80f0e04 audioplayer, AudioItem audioitem) {
		owner = audioplayer;
		item = audioitem;
	}

	/**
	 * Each matching error overwrites lastBad7HtmlUri. No dialog changes and nothing reaches
	 * onMetadataFetched.
	 */
	@Override
	public final void onError(String uri, int code) {
		// keep the stream's URI only for these two error codes
		if (code == DownloadTasks.ERROR_NOT_7_HTML || code == DownloadTasks.ERROR_UNREADABLE)
			owner.lastBad7HtmlUri = uri;
	}

	@Override
	public final void onDownloaded(DownloadResult loadresult) {
		// The item captured when the listener was created is passed with the result.
		owner.onMetadataFetched(item, loadresult);
	}

	final Audioplayer_1589816505_f5b80f0e04 owner;
}
