/*
 * Runnable that ends a failed track-info fetch for the owning activity. It removes the downloading
 * progress dialog and tells the user with a long toast, using the unable_to_get_track_info string,
 * instead of opening the track-info dialog.
 */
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
         * Removes the progress dialog and shows a toast.
         */
        @Override
        public final void run()
        {
            owner.removeDialog(Audioplayer_1589816505_f5b80f0e04.DIALOG_DOWNLOADING_TRACK_INFO);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1589816505_f5b80f0e04 owner;
    }
