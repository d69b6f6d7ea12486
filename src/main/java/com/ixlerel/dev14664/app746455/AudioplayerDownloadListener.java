/*
 * Receives the outcome of fetching data for one audio item. A successful result is handed, with
 * that item, to the player's onMetadataFetched. An error may record the failing URI in the
 * player's lastBad7HtmlUri, and any other error code is ignored.
 */
package com.ixlerel.dev14664.app746455;

final class AudioplayerDownloadListener implements DownloadTasks.DownloadListener
{
    final AudioItem item;

    final Audioplayer_1589816505_f5b80f0e04 audioplayer;

    AudioplayerDownloadListener(Audioplayer_1589816505_f5b80f0e04 audioplayer, AudioItem item)
    {
        this.audioplayer = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void onDownloaded(DownloadResult result)
    {
        audioplayer.onMetadataFetched(item, result);
    }
    
    @Override
    public final void onError(String uri, int code)
    {
        // Only these codes keep the stream's URI.
        if(code == DownloadTasks.ERROR_NOT_7_HTML || code == DownloadTasks.ERROR_UNREADABLE)
            audioplayer.lastBad7HtmlUri = uri;
    }
}
