/*
 * Listener handed to a download for one AudioItem. On success it forwards the result and that item
 * to the owner's onMetadataFetched. On failure it only records the URI, and only for two specific
 * error codes.
 */
package com.ixlerel.dev14664.app746455;

/**
 * Download listener bound to one AudioItem. It passes the fetched result to the owner together
 * with that item.
 */
final class Audioplayer_1589816505_f5b80f0e04_DownloadCallback implements DownloadTasks.DownloadListener
    {
        Audioplayer_1589816505_f5b80f0e04_DownloadCallback(Audioplayer_1589816505_f5b80f0e04 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onDownloaded(DownloadResult result)
        {
            owner.onMetadataFetched(item, result);
        }

        @Override
        public final void onError(String uri, int code)
        {
            // Only these two codes keep the stream's URI on the owner. Other statuses are
            // ignored.
            if (code == DownloadTasks.ERROR_NOT_7_HTML || code == DownloadTasks.ERROR_UNREADABLE)
                owner.lastBad7HtmlUri = uri;
        }

        /**
         * Fixed at construction, so every result from this listener is paired with the item it was
         * created for.
         */
        final Audioplayer_1589816505_f5b80f0e04 owner;
        final AudioItem item;
    }
