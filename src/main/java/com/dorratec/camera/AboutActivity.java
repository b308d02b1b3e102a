/*
 * Shows an about screen with a version label, three ripple rows that share one listener type, and
 * a back button that finishes the activity. While the activity is resumed, a receiver listens on
 * the local broadcast manager for three gimbal actions. On the disconnect action it shows an error
 * dialog, and a task posted one second later cancels that dialog. The receiver is registered in
 * onResume and unregistered in onPause, so these alerts appear only while the screen is in the
 * foreground.
 */
package com.dorratec.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class AboutActivity extends AppCompatActivity {

    /**
     * A single receiver instance is kept in a field so the object unregistered in onPause is the
     * same one registered in onResume.
     */
    private final BroadcastReceiver receiver = new DisconnectReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        IconTextView backBtn = (IconTextView)findViewById(R.id.back);
        RippleView  addr_ripple    = (RippleView) findViewById(R.id.addr);
        RippleView help_ripple    = (RippleView) findViewById(R.id.help);
        RippleView feedback_ripple  = (RippleView) findViewById(R.id.feedback);

        addr_ripple.setOnRippleCompleteListener(new AboutRippleListener(this));
        help_ripple.setOnRippleCompleteListener(new AboutRippleListener(this));
        feedback_ripple.setOnRippleCompleteListener(new AboutRippleListener(this));

        TextView view = (TextView) findViewById(R.id.version);
        // If the package lookup fails, the code is 0 and the label reads "V0.00".
        view.setText(formatVersion(getVersionCode()));

        backBtn.setOnClickListener(new BackListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dorratec.gimbal.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.dorratec.gimbal.ACTION_OTA_ERR");
        intentFilter.addAction("com.dorratec.gimbal.ACTION_OTA_UPDATE");

        // Registration with the local broadcast manager means only broadcasts sent through that
        // manager inside this app reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Reads this app's own package info; any exception is printed and 0 is returned instead of
     * being rethrown.
     */
    private int getVersionCode() {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    // Formats e.g. 123 as "V1.23"
    private String formatVersion(int versionCode) {
        // The hundreds part is not capped, so 1205 gives "V12.05" and 7 gives "V0.07".
        return new StringBuilder("V")
                .append(versionCode/100)
                .append(".")
                .append((versionCode%100)/10)
                .append(versionCode%10)
                .toString();
    }

    /**
     * Static nested classes hold the activity through an explicit field rather than through an
     * implicit outer reference.
     */
    static class BackListener implements View.OnClickListener {
        final AboutActivity activity;

        BackListener(AboutActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.finish();
        }
    }

    static class DisconnectReceiver extends BroadcastReceiver {

        final AboutActivity activity;

        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dorratec.gimbal.ACTION_GATT_DISCONNECTED".equals(action)) {
                // The dialog is built on the activity rather than the receiver's context, because
                // a dialog needs a window-bearing context to show.
                final SweetAlertDialog dialog = new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE);
                dialog.setContentText(context.getString(R.string.ble_disconnected));
                dialog.show();
                (new Handler()).postDelayed(new DialogCancelTask(this, dialog), 1000L);
            }
        }

        DisconnectReceiver(final AboutActivity activity) {
            this.activity = activity;
        }
    }

    static class DialogCancelTask implements Runnable {

        final DisconnectReceiver receiver;
        final SweetAlertDialog dialog;

        @Override
        public void run() {
            // The dialog may already be dismissed by the user before the delay ends, so cancel
            // runs only if it is still showing.
            if (dialog.isShowing())
                dialog.cancel();
        }

        DialogCancelTask(DisconnectReceiver receiver, SweetAlertDialog dialog) {
            this.receiver = receiver;
            this.dialog = dialog;
        }
    }
}
