/*
 * Copies each switch's new state into the matching SettingActivity flag. Nothing is stored or
 * applied here; the flags stay plain fields until other code reads them.
 */
package com.dorratec.camera;

import android.widget.CompoundButton;

/**
 * The settings switches: stabilisation, GPS tag, mute and bright screen.
 */
class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    final SettingActivity activity;

    CheckedChangeListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Buttons with any other id change no flag, so one listener can serve all the switches.
        switch (button.getId()) {
            case R.id.switch_stab:
                activity.stableOn = checked;
                break;
            case R.id.switch_gps:
                activity.gpsOn = checked;
                break;
            case R.id.switch_audio:
                activity.muteOn = checked;
                break;
            case R.id.switch_light:
                activity.lightOn = checked;
                break;
        }
    }
}
