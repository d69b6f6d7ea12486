/*
 * Bound to the player activity, which both owns the removed dialog and serves as the Context the
 * toast is created with. The toast text is the unable_to_get_track_info string.
 */
package com.ixlerel.dev14664.app746455;

import android.widget.Toast;

/**
 * Runnable that closes the progress dialog and shows a long toast instead of the track info.
 */
final class Audioplayer_1589817890_8ef3efae27_DismissDialogRunnable implements Runnable {

	Audioplayer_1589817890_8ef3efae27_DismissDialogRunnable(
			Audioplayer_1589816505_f5b80f0e04 audioplayer) {
		owner = audioplayer;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audioplayer_1589816505_f5b80f0e04.DIALOG_DOWNLOADING_TRACK_INFO);
		Toast.makeText(
				owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1589816505_f5b80f0e04 owner;
}
