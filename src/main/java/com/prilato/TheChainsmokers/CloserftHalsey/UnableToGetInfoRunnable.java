package com.prilato.TheChainsmokers.CloserftHalsey;

import android.widget.Toast;

	/**
	 * Removes the same dialog as the other paths, but shows a toast instead of the track info
	 * dialog.
	 */
	final class UnableToGetInfoRunnable implements Runnable {

		final Audio562066 owner;

		UnableToGetInfoRunnable(Audio562066 owner) {

			this.owner = owner;
		}
		
		// Called if we couldn't get the track info,
		// so tell the user about it.
		public final void run() {

			// Remove the progress dialog
			owner.removeDialog(Audio562066.DIALOG_WAIT_ID);

			// Display the message for a long time.
			Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
		}
	}
