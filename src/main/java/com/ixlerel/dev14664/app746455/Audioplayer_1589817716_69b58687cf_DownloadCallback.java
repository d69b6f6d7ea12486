/*
 * Per-item download listener for the player activity. Success goes to onMetadataFetched, and
 * failure at most records the URI.
 */
package com.ixlerel.dev14664.app746455;

final class Audioplayer_1589817716_69b58687cf_DownloadCallback implements DownloadTasks.DownloadListener {
    final Audioplayer_1589816505_f5b80f0e04 owner;
    final AudioItem item;

    Audioplayer_1589817716_69b58687cf_DownloadCallback(final Audioplayer_1589816505_f5b80f0e04 activity, final AudioItem aItem) {
        this.owner = activity;
        this.item = aItem;
    }

    @Override
    public final void onDownloaded(final DownloadResult loadResult) {
        // Passes the result to the owner together with the item this listener was created for.
        this.owner.onMetadataFetched(this.item, loadResult);
    }

    @Override
    public final void onError(final String uri, final int code) {
        // Only these two codes record the stream's URI on the owner. Every other code is ignored.
        if(code == DownloadTasks.ERROR_NOT_7_HTML || code == DownloadTasks.ERROR_UNREADABLE) {
            // Later matches overwrite earlier ones, so lastBad7HtmlUri holds only the most recent
            // URI. No dialog is touched and no result is forwarded on error.
            this.owner.lastBad7HtmlUri = uri;
        }
    }
}
