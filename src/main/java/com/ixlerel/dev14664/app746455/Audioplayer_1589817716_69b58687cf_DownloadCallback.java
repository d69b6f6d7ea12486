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
    public final void onError(final String path, final int error) {
        // Only error codes -3 and -1 record the path on the owner. Every other code is ignored.
        if(error != -3) {
            if(error != -1) {
                return;
            }
        }

        this.owner.lastBadHtml = path;
    }
}
