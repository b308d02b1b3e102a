/*
 * Acts directly on SettingActivity's fields and views. Reset changes only the in-memory indices
 * and their labels, and they are stored only when back later calls saveSettings.
 */
package com.dorratec.camera;

import android.view.View;

import java.util.Locale;

/**
 * The settings screen's back icon saves and closes, as the Back key does; reset brings back this
 * camera's first-chosen sizes and the default ISO, white balance and exposure.
 */
class BackClickListener implements View.OnClickListener {

    final SettingActivity activity;

    BackClickListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                activity.saveSettings();
                activity.setResult(SettingActivity.RESULT_OK);
                activity.finish();
                break;
            case R.id.reset:
                // Reset sizes are kept per camera: cameraIndex 0 reads the back_ keys, and any
                // other value reads the front_ keys.
                String prefix = activity.cameraIndex == 0 ? "back_" : "front_";
                // A missing key gives 0, the first entry of the list.
                activity.photoIndex = SettingPrefs.getInt(activity, prefix + "photo_reset", 0);
                activity.videoIndex = SettingPrefs.getInt(activity, prefix + "video_reset", 0);
                activity.isoIndex = 0;
                activity.whiteBalanceIndex = 0;
                activity.exposureIndex = 0;
                // The restored indices must lie inside photoSizes and videoSizes, or these lookups
                // throw.
                activity.photoResolution.setText(activity.photoSizes[activity.photoIndex]);
                activity.videoResolution.setText(activity.videoSizes[activity.videoIndex]);
                if (activity.isoSupported) {
                    activity.isoText.setText(activity.isoValues[activity.isoIndex]);
                }
                activity.exposureText.setText(String.format(Locale.getDefault(), "%d", activity.exposureIndex));
                activity.updateWhiteBalanceText();
                break;
        }
    }
}
