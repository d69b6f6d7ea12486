/*
 * Runnable that ends a failed track-info fetch. It removes the owner's downloading-track-info
 * dialog and shows a long toast with unable_to_get_track_info instead.
 */
package com.ixlerel.dev14664.app746455;

import android.widget.Toast;

final class Audioplayer_1589817716_69b58687cf_DismissDialogRunnable implements Runnable {
    final Audioplayer_1589816505_f5b80f0e04 owner;

    Audioplayer_1589817716_69b58687cf_DismissDialogRunnable(final Audioplayer_1589816505_f5b80f0e04 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audioplayer_1589816505_f5b80f0e04.DIALOG_DOWNLOADING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
