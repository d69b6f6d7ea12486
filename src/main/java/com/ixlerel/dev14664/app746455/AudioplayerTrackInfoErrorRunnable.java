/*
 * Runnable that removes the player's downloading-track-info dialog by its id and shows a long
 * toast with the unable-to-get-track-info string, using the player activity itself as the toast's
 * Context.
 */
package com.ixlerel.dev14664.app746455;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a toast.
 */
final class AudioplayerTrackInfoErrorRunnable
    implements Runnable
{

    final Audioplayer_1589816505_f5b80f0e04 audioplayer;

    AudioplayerTrackInfoErrorRunnable(Audioplayer_1589816505_f5b80f0e04 audioplayer)
    {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(Audioplayer_1589816505_f5b80f0e04.DIALOG_DOWNLOADING_TRACK_INFO);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
