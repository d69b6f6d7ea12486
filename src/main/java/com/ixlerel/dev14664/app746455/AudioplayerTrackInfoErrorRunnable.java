package com.ixlerel.dev14664.app746455;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast. Duration 1 is Toast.LENGTH_LONG.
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
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
