package com.dorratec.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import cn.pedant.SweetAlert.SweetAlertDialog;

class AboutActivity$2 extends BroadcastReceiver
{

    final AboutActivity activity;

    public void onReceive(final Context context, Intent intent)
    {
        final String action = intent.getAction();
        // Only disconnects are handled; the OTA actions registered in onResume fall through with
        // no effect.
        if("com.dorratec.gimbal.ACTION_GATT_DISCONNECTED".equals(action))
        {
            // onReceive runs on the main thread, so the Handler posts the auto-cancel there, 1000
            // ms after showing.
            final SweetAlertDialog dialog = new SweetAlertDialog(activity, 1);
            dialog.setContentText(context.getString(R.string.ble_disconnected));
            dialog.show();
            (new Handler()).postDelayed(new AboutActivity$2$1(this, dialog), 1000L);
        }
    }

    AboutActivity$2(final AboutActivity aboutactivity)
    {
        super();
        activity = aboutactivity;
    }
}
