package com.ixlerel.dev14664.app746455;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 and shows a long toast instead of the track info.
 */
final class Audioplayer_1589817890_8ef3efae27_DismissDialogRunnable implements Runnable {

	Audioplayer_1589817890_8ef3efae27_DismissDialogRunnable(
			Audioplayer_1589816505_f5b80f0e04 audioplayer) {
		this$0 = audioplayer;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(
				this$0,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1589816505_f5b80f0e04 this$0;
}
