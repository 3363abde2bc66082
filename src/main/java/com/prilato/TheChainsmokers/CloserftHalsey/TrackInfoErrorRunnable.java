/*
 * Runnable that removes dialog 3 from the given Audio562088 and shows a long toast saying the
 * track info could not be fetched.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Audio562088 audio;

  TrackInfoErrorRunnable(Audio562088 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    // dismiss the progress dialog
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
  }
}
