package com.ixlerel.dev14664.app746455;

import android.widget.Toast;

final class Audioplayer_1589817533_5176bb5d76_DismissDialogRunnable
    implements Runnable
{
    final Audioplayer_1589816505_f5b80f0e04 audioplayer;

    Audioplayer_1589817533_5176bb5d76_DismissDialogRunnable(Audioplayer_1589816505_f5b80f0e04 audioplayer1)
    {
        audioplayer = audioplayer1;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, as in the other track
        // info paths.
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, 1).show();
    }
}
