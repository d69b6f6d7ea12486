/*
 * Runnable bound to one activity that ends a track-info fetch with a visible failure message. The
 * toast uses the activity as its Context.
 */
package com.ixlerel.dev14664.app746455;

import android.widget.Toast;

/**
 * On failure, dialog 3 is removed and a toast is shown instead of the info dialog.
 */
final class Audioplayer_1589816907_7ed6573176_DismissDialogRunnable
    implements Runnable
{
    final Audioplayer_1589816907_7ed6573176 activity;

    Audioplayer_1589816907_7ed6573176_DismissDialogRunnable (Audioplayer_1589816907_7ed6573176 activity)

    {
        this.activity = activity;
    }

    @Override
    public final void run ()

    {
        // This is the same id that this activity's other callbacks remove before they show dialog
        // 2.
        activity.removeDialog (3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
