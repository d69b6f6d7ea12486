package com.ixlerel.dev14664.app746455;

final class Audioplayer_1589817533_5176bb5d76_DownloadCallback implements DownloadTasks.DownloadListener
{
    final Audioplayer_1589816505_f5b80f0e04 audioplayer;
    final AudioItem item;

    Audioplayer_1589817533_5176bb5d76_DownloadCallback(Audioplayer_1589816505_f5b80f0e04 audioplayer1, AudioItem audioitem)
    {
        audioplayer = audioplayer1;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadresult)
    {
        audioplayer.onMetadataFetched(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message text in lastStreamHtml. Every other error code is
        // dropped.
        if (i == -3 || i == -1)
            audioplayer.lastBadHtml = s;
    }
}
