/*
 * Failure runnable for the player activity. It takes down the downloading-track-info dialog and
 * shows the unable_to_get_track_info text as a long toast.
 */
package com.ixlerel.dev14664.app746455;

import android.widget.Toast;

final class Audioplayer_1589817533_5176bb5d76_DismissDialogRunnable
    implements Runnable
{
    /**
     * The activity is used both as the owner of the dialog and as the Toast's Context.
     */
    final Audioplayer_1589816505_f5b80f0e04 audioplayer;

    Audioplayer_1589817533_5176bb5d76_DismissDialogRunnable(Audioplayer_1589816505_f5b80f0e04 audioplayer)
    {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(Audioplayer_1589816505_f5b80f0e04.DIALOG_DOWNLOADING_TRACK_INFO);
        // The progress dialog is removed first, as in the other track info paths.
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
