package com.rallanor.rachideljay.Sounnah;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track information could not be obtained.
 */
final class Audio462129$19 implements Runnable {

    final Audio462129 outer;

    Audio462129$19(Audio462129 audio) {
        super();
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
