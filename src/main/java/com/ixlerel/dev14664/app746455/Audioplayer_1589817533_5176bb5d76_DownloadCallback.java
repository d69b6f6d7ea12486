/*
 * Download listener for one AudioItem on the player activity. Success hands the result to
 * onMetadataFetched with that item, and failure may record the URI.
 */
package com.ixlerel.dev14664.app746455;

final class Audioplayer_1589817533_5176bb5d76_DownloadCallback implements DownloadTasks.DownloadListener
{
    final Audioplayer_1589816505_f5b80f0e04 audioplayer;
    final AudioItem item;

    Audioplayer_1589817533_5176bb5d76_DownloadCallback(Audioplayer_1589816505_f5b80f0e04 audioplayer, AudioItem audioitem)
    {
        this.audioplayer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadresult)
    {
        // The item stored at construction travels with the result, so the owner knows which item
        // the data belongs to.
        audioplayer.onMetadataFetched(item, downloadresult);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only these two codes keep the stream's URI in lastBad7HtmlUri. Every other error code is
        // dropped.
        if (code == DownloadTasks.ERROR_NOT_7_HTML || code == DownloadTasks.ERROR_UNREADABLE)
            audioplayer.lastBad7HtmlUri = uri;
    }
}
