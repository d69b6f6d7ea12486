package com.ixlerel.dev14664.app746455;

/**
 * Forwards download events for one item to the given player.
 */
final class AudioplayerDownloadListener implements Downloader.DownloadListener
{
    final AudioItem item;

    final Audioplayer_1589816735_7144fc86a5 audioplayer;

    AudioplayerDownloadListener(Audioplayer_1589816735_7144fc86a5 audioplayer, AudioItem item)
    {
        this.audioplayer = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void onDownloadComplete(DownloadResult result)
    {
        Audioplayer_1589816735_7144fc86a5.access$2900(audioplayer, item, result);
    }
    
    @Override
    public final void onDownloadStatus(String message, int code)
    {
        // Only these codes carry an error message worth keeping.
        if(code == -3 || code == -1)
            audioplayer.downloadError = message;
    }
}
