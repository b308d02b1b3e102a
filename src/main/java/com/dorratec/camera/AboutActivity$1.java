package com.dorratec.camera;

import android.view.View;

class AboutActivity$1 implements View.OnClickListener {
    final AboutActivity activity;

    AboutActivity$1(AboutActivity aboutactivity)
    {
        super();
        activity = aboutactivity;
    }

    @Override
    public void onClick(View v) {
        // Closes the screen; onPause then unregisters the broadcast receiver.
        activity.finish();
    }
}
