package com.quavefen.rnaitdefaulter;

import android.widget.Toast;

// Referenced classes of package com.quavefen.rnaitdefaulter:
//            Audio493472, R

final class Audio493472$19
    implements Runnable
{

    final Audio493472 outer;

    Audio493472$19(Audio493472 audio493472)
    {
        outer = audio493472;
    }

    /**
     * Closes dialog 3 and reports the failure. The outer instance is used as the Toast's Context.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
