package com.ixlerel.dev14664.app746455;

import android.widget.Toast;

final class Audioplayer_1589816505_f5b80f0e04_DismissDialogRunnable
        implements Runnable
    {

        Audioplayer_1589816505_f5b80f0e04_DismissDialogRunnable(Audioplayer_1589816505_f5b80f0e04 owner)
        {
            this.owner = owner;
        }

        /**
         * Removes dialog 3 and shows a toast. Duration 1 is Toast.LENGTH_LONG.
         */
        @Override
        public final void run()
        {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
        }

        final Audioplayer_1589816505_f5b80f0e04 owner;
    }
