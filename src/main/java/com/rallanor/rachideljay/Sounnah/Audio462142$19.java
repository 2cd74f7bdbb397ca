package com.rallanor.rachideljay.Sounnah;

import android.widget.Toast;

final class Audio462142$19
        implements Runnable
{

    final Audio462142 owner;

    Audio462142$19(Audio462142 owner1)
    {
        super();
        owner = owner1;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
