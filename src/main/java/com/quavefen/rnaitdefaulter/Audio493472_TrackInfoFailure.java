/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast on the activity.
 */
package com.quavefen.rnaitdefaulter;

import android.widget.Toast;

final class Audio493472_TrackInfoFailure
    implements Runnable
{

    final Audio493472 outer;

    Audio493472_TrackInfoFailure(Audio493472 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
