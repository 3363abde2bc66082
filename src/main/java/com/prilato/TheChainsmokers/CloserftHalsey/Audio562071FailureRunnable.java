package com.prilato.TheChainsmokers.CloserftHalsey;

import android.widget.Toast;

final class Audio562071FailureRunnable implements Runnable {

    final Audio562071 outer;

    Audio562071FailureRunnable(Audio562071 outerclass) {
        super();
        this.outer = outerclass;
    }

    /**
     * Closes the progress dialog and shows a long toast instead of the info dialog.
     */
    @Override
    public final void run() {
        outer.removeDialog(Audio562071.DLG_PROGRESS);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
