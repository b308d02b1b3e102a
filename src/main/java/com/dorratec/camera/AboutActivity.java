package com.dorratec.camera;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {

    /**
     * The same receiver instance must be passed to register and unregister, so it is kept in a
     * field.
     */
    private final BroadcastReceiver receiver = new AboutActivity$2(this);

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
        view.setText(formatVersion(getVersionCode()));

        backBtn.setOnClickListener(new AboutActivity$1(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while in the foreground; onPause undoes it. A broadcast sent while
        // paused is never seen here.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dorratec.gimbal.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.dorratec.gimbal.ACTION_OTA_ERR");
        intentFilter.addAction("com.dorratec.gimbal.ACTION_OTA_UPDATE");

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Returns 0 if the package lookup fails, which displays as "V0.00".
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
        // Only the last two digits form the minor part, so 1205 becomes "V12.05".
        return new StringBuilder("V")
                .append(versionCode/100)
                .append(".")
                .append((versionCode%100)/10)
                .append(versionCode%10)
                .toString();
    }

}
