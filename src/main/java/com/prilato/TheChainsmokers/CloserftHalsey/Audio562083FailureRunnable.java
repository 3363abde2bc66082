/*
 * Runs after a failed track-info lookup: it removes dialog 3 of its Audio562083 screen, then shows
 * the unable_to_get_track_info text as a long toast.
 */
package com.prilato.TheChainsmokers.CloserftHalsey;

import android.widget.Toast;

final class Audio562083FailureRunnable implements Runnable {
    final Audio562083 audio562083;

    Audio562083FailureRunnable(Audio562083 audio562083) {
        this.audio562083 = audio562083;
    }

    @Override
    public final void run() {
        this.audio562083.removeDialog(3);
        Toast.makeText(this.audio562083, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
