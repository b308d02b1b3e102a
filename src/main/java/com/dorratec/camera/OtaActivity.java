/*
 * Shows the fixed ota.bin path and starts the update through MyApplication.startOta. Failures
 * arrive as local broadcasts whose action string is also the extra key. The receiver is registered
 * in onCreate and removed in onDestroy, so it writes to stateText only while the screen exists.
 */
package com.dorratec.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;

/**
 * Updates the gimbal's BLE module with the file ota.bin in the app's external files folder, and
 * shows why an update failed.
 */
public class OtaActivity extends BaseActivity {

    private TextView stateText;

    private final BroadcastReceiver otaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra sets null, which TextView shows as empty.
            stateText.setText(intent.getStringExtra("com.dorratec.gimbal.ACTION_OTA_ERR"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota);

        // When external storage is unavailable, getExternalFilesDir returns null and the path is
        // just ota.bin.
        final String path = new File(getExternalFilesDir(null), "ota.bin").getPath();
        ((TextView) findViewById(R.id.ota_file)).setText(path);
        stateText = (TextView) findViewById(R.id.ota_state);
        findViewById(R.id.ota_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status is chosen before the call: blank when connected, the disconnected
                // text otherwise; the return value of startOta is not shown.
                stateText.setText(((MyApplication) getApplication()).isConnected() ? "" : getString(R.string.ble_disconnected));
                ((MyApplication) getApplication()).startOta(path);
            }
        });

        LocalBroadcastManager.getInstance(this).registerReceiver(otaReceiver,
                new IntentFilter("com.dorratec.gimbal.ACTION_OTA_ERR"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(otaReceiver);
    }
}
