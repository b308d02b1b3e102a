/*
 * Settings screen for the camera. It takes the photo and video size lists, the camera index and
 * ISO support from its launch intent, loads the saved choices for that camera from SettingPrefs,
 * and shows them. Choosing a row opens another screen whose chosen index comes back through
 * onActivityResult; switches and buttons are handled by separate listener classes given this
 * activity. Pressing back stores every choice with saveSettings and returns RESULT_OK to the
 * caller.
 */
package com.dorratec.camera;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import java.util.Locale;

public class SettingActivity extends BaseActivity {
    /**
     * Fields without private are package visible, so other classes in this package can read and
     * change them.
     */
    TextView photoResolution,videoResolution, isoText, exposureText;
    private TextView whiteBalanceText;
    String[] photoSizes;
    String[] videoSizes;
    /**
     * The indexes select entries in photoSizes, videoSizes and isoValues; whiteBalanceIndex covers
     * 0 to 4 in updateWhiteBalanceText, and exposureIndex holds the signed value shown on screen,
     * not a list position.
     */
    int photoIndex, videoIndex, cameraIndex = 0, isoIndex, exposureIndex, whiteBalanceIndex;
    SwitchButton stabSwitch, gpsSwitch, audioSwitch;
    private SwitchButton lightSwitch;

    /**
     * Working copies of the switch states and of ISO support; saveSettings writes the four flags
     * back as they stand.
     */
    boolean gpsOn, muteOn, stableOn, lightOn, isoSupported;
    String[] isoValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        IconTextView back = (IconTextView) findViewById(R.id.back);
        photoResolution = (TextView) findViewById(R.id.photo_resolution);
        videoResolution = (TextView) findViewById(R.id.video_resolution);
        stabSwitch = (SwitchButton) findViewById(R.id.switch_stab);
        gpsSwitch = (SwitchButton) findViewById(R.id.switch_gps);
        audioSwitch = (SwitchButton) findViewById(R.id.switch_audio);
        lightSwitch = (SwitchButton) findViewById(R.id.switch_light);
        isoText = (TextView) findViewById(R.id.photo_iso);
        whiteBalanceText = (TextView) findViewById(R.id.photo_white_balance);
        exposureText = (TextView) findViewById(R.id.photo_exposure);
        RippleView rePhotoRatio = (RippleView) findViewById(R.id.re_photo_ratio);
        RippleView reVideoRatio = (RippleView) findViewById(R.id.re_video_ratio);
        RippleView reIsoRatio = (RippleView) findViewById(R.id.re_photo_iso);
        RippleView reWhiteBalance = (RippleView) findViewById(R.id.re_photo_wb);
        RippleView reExposure = (RippleView) findViewById(R.id.re_photo_exp);
        RippleView reAbout = (RippleView) findViewById(R.id.re_about);
        Button resetButton = (Button) findViewById(R.id.reset);

        // The size arrays must be present in the intent, and each saved index must lie inside
        // them, or setText below fails.
        photoSizes = getIntent().getStringArrayExtra("photo_sizes");
        videoSizes = getIntent().getStringArrayExtra("video_sizes");
        cameraIndex = getIntent().getIntExtra("camera_index", 0);
        isoSupported = getIntent().getBooleanExtra("iso_support", false);
        // isoValues is only read from the intent when ISO is supported; the reads of it further
        // down in this method are guarded the same way.
        if (isoSupported) {
            isoValues = getIntent().getStringArrayExtra("iso_values");
            // The first entry is replaced with the localized automatic label, so the list shown
            // starts with that label whatever the intent held.
            isoValues[0] = getString(R.string.menu_photo_wb_auto);
        }

        // Camera index 0 reads the back_ keys and any other index the front_ keys, so each camera
        // keeps its own resolution, ISO, exposure and white balance; the GPS, mute, stabilisation
        // and light flags are shared.
        if (cameraIndex == 0) {
            photoIndex = SettingPrefs.getInt(SettingActivity.this, "back_photo_index", 0);
            videoIndex = SettingPrefs.getInt(SettingActivity.this, "back_video_index", 0);
            if (isoSupported) {
                isoIndex = SettingPrefs.getInt(SettingActivity.this, "back_iso_index", 0);
            }
            exposureIndex = SettingPrefs.getInt(SettingActivity.this, "back_exposure", 0);
            whiteBalanceIndex = SettingPrefs.getInt(SettingActivity.this, "back_wb", 0);
        } else {
            photoIndex = SettingPrefs.getInt(SettingActivity.this, "front_photo_index", 0);
            videoIndex = SettingPrefs.getInt(SettingActivity.this, "front_video_index", 0);
            if (isoSupported) {
                isoIndex = SettingPrefs.getInt(SettingActivity.this, "front_iso_index", 0);
            }
            exposureIndex = SettingPrefs.getInt(SettingActivity.this, "front_exposure", 0);
            whiteBalanceIndex = SettingPrefs.getInt(SettingActivity.this, "front_wb", 0);
        }
        gpsOn = SettingPrefs.getBoolean(SettingActivity.this, "gps", false);
        muteOn = SettingPrefs.getBoolean(SettingActivity.this, "mute", false);
        // Stabilisation and light default to on when nothing has been saved; GPS and mute default
        // to off.
        stableOn = SettingPrefs.getBoolean(SettingActivity.this, "stable", true);
        lightOn = SettingPrefs.getBoolean(SettingActivity.this, "light", true);

        photoResolution.setText(photoSizes[photoIndex]);
        videoResolution.setText(videoSizes[videoIndex]);
        gpsSwitch.setChecked(gpsOn);
        stabSwitch.setChecked(stableOn);
        // The audio switch shows the mute flag.
        audioSwitch.setChecked(muteOn);
        lightSwitch.setChecked(lightOn);
        if (isoSupported) {
            isoText.setText(isoValues[isoIndex]);
        }
        // Formatted with the default locale so the digits follow the user's language settings.
        exposureText.setText(String.format(Locale.getDefault(),"%d", exposureIndex));
        updateWhiteBalanceText();

        back.setOnClickListener(new BackClickListener(this));
        resetButton.setOnClickListener(new BackClickListener(this));
        // Each row gets its own handler instance; the ripple plays to its end before the handler
        // is called.
        rePhotoRatio.setOnRippleCompleteListener(new RippleCompleteHandler(this));
        reVideoRatio.setOnRippleCompleteListener(new RippleCompleteHandler(this));
        reIsoRatio.setOnRippleCompleteListener(new RippleCompleteHandler(this));
        reWhiteBalance.setOnRippleCompleteListener(new RippleCompleteHandler(this));
        reExposure.setOnRippleCompleteListener(new RippleCompleteHandler(this));
        reAbout.setOnRippleCompleteListener(new RippleCompleteHandler(this));
        stabSwitch.setOnCheckedChangeListener(new CheckedChangeListener(this));
        gpsSwitch.setOnCheckedChangeListener(new CheckedChangeListener(this));
        audioSwitch.setOnCheckedChangeListener(new CheckedChangeListener(this));
        lightSwitch.setOnCheckedChangeListener(new CheckedChangeListener(this));
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code tells which chooser returned: 0 photo size, 1 video size, 2 ISO, 3
        // white balance, 4 exposure. If the result has no "index" extra, the current value is
        // kept.
        switch (requestCode) {
            case 0:
                photoIndex = data.getIntExtra("index", photoIndex);
                photoResolution.setText(photoSizes[photoIndex]);
                break;
            case 1:
                videoIndex = data.getIntExtra("index", videoIndex);
                videoResolution.setText(videoSizes[videoIndex]);
                break;
            case 2:
                isoIndex = data.getIntExtra("index", isoIndex);
                isoText.setText(isoValues[isoIndex]);
                break;
            case 3:
                whiteBalanceIndex = data.getIntExtra("index", whiteBalanceIndex);
                updateWhiteBalanceText();
                break;
            case 4:
                // The exposure chooser returns a position counted from -3, so 3 is subtracted:
                // position 0 gives -3 and position 5 gives 2. Adding 3 to the default makes a
                // missing extra leave exposureIndex unchanged.
                exposureIndex = data.getIntExtra("index", exposureIndex + 3) - 3;
                exposureText.setText(String.format(Locale.getDefault(),"%d", exposureIndex));
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Settings are saved and the result set before calling super, so both are in place by the
        // time the default back handling finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveSettings();
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Maps the white balance index to its localized label; an index outside 0 to 4 leaves the
     * current text as it is.
     */
    final void updateWhiteBalanceText() {
        switch (whiteBalanceIndex) {
            case 0:
                whiteBalanceText.setText(getString(R.string.menu_photo_wb_auto));
                break;
            case 1:
                whiteBalanceText.setText(getString(R.string.menu_photo_wb_incandescent));
                break;
            case 2:
                whiteBalanceText.setText(getString(R.string.menu_photo_wb_daylight));
                break;
            case 3:
                whiteBalanceText.setText(getString(R.string.menu_photo_wb_fluorescent));
                break;
            case 4:
                whiteBalanceText.setText(getString(R.string.menu_photo_wb_cloudy_daylight));
                break;
        }
    }

    /**
     * Writes under the same camera-specific keys onCreate reads, so the next visit for this camera
     * starts from these values; the ISO index is written only when ISO is supported, leaving any
     * earlier saved value untouched otherwise.
     */
    final void saveSettings() {
        if (cameraIndex == 0) {
            SettingPrefs.putInt(getApplicationContext(), "back_photo_index", photoIndex);
            SettingPrefs.putInt(getApplicationContext(), "back_video_index", videoIndex);
            if (isoSupported) {
                SettingPrefs.putInt(getApplicationContext(), "back_iso_index", isoIndex);
            }
            SettingPrefs.putInt(getApplicationContext(), "back_wb", whiteBalanceIndex);
            SettingPrefs.putInt(getApplicationContext(), "back_exposure", exposureIndex);
        } else {
            SettingPrefs.putInt(getApplicationContext(), "front_photo_index", photoIndex);
            SettingPrefs.putInt(getApplicationContext(), "front_video_index", videoIndex);
            if (isoSupported) {
                SettingPrefs.putInt(getApplicationContext(), "front_iso_index", isoIndex);
            }
            SettingPrefs.putInt(getApplicationContext(), "front_wb", whiteBalanceIndex);
            SettingPrefs.putInt(getApplicationContext(), "front_exposure", exposureIndex);
        }
        SettingPrefs.putBoolean(getApplicationContext(), "gps", gpsOn);
        SettingPrefs.putBoolean(getApplicationContext(), "mute", muteOn);
        SettingPrefs.putBoolean(getApplicationContext(), "stable", stableOn);
        SettingPrefs.putBoolean(getApplicationContext(), "light", lightOn);
    }
}
