/*
 * Per-item download listener for the activity. A successful download goes to prepareTrackInfo
 * together with the item, and a failure matters for only two error codes.
 */
package com.ixlerel.dev14664.app746455;

/**
 * Passes the download result for one item back to the activity.
 */
final class Audioplayer_1589816907_7ed6573176_DownloadCallback implements DownloadTasks.DownloadListener
{
    final Audioplayer_1589816907_7ed6573176 activity;
    /**
     * Captured at construction, so one listener instance serves exactly one item.
     */
    final AudioItem item;

    Audioplayer_1589816907_7ed6573176_DownloadCallback (Audioplayer_1589816907_7ed6573176 activity, AudioItem item)

    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded (DownloadResult result)

    {
        // The result is paired with the item this listener was built for.
        activity.prepareTrackInfo (item, result);
    }

    @Override
    public final void onError (String uri, int code)

    {
        // keep the stream's uri only for these two codes
        if (code == DownloadTasks.ERROR_NOT_7_HTML || code == DownloadTasks.ERROR_UNREADABLE)
        {
            // Overwritten on each matching error, so only the latest failing URI is kept. Nothing
            // else is done on failure.
            activity.lastBad7HtmlUri = uri;
        }
    }
}
