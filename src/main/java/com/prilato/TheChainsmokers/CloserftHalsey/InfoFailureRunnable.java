package com.prilato.TheChainsmokers.CloserftHalsey;

import android.widget.Toast;

/**
 * Closes the loading dialog and reports that no track info could be fetched.
 */
final class InfoFailureRunnable implements Runnable {
	final Audio562043 audio;

	InfoFailureRunnable(Audio562043 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// 3 is the loading dialog.
		audio.removeDialog(3);
		// The activity serves as the toast's context; the loading dialog is closed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
