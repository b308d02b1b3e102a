/*
 * Each finished ripple is routed by view id. List rows go through choose, which packs the option
 * texts and the current position into the extras ChooseActivity reads. The picked position returns
 * through startActivityForResult under the given request code.
 */
package com.dorratec.camera;

import android.content.Intent;

/**
 * The settings rows: each list opens ChooseActivity with the request code that
 * SettingActivity.onActivityResult reads (0 photo size, 1 video size, 2 ISO, 3 white balance,
 * 4 exposure); the about row opens AboutActivity.
 */
class RippleCompleteHandler implements RippleCompleteListener {

    final SettingActivity activity;

    RippleCompleteHandler(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRippleComplete(RippleView rippleView) {
        // Views with other ids are ignored.
        switch (rippleView.getId()) {
            case R.id.re_photo_ratio:
                choose(activity.photoSizes, activity.photoIndex, 0);
                break;
            case R.id.re_video_ratio:
                choose(activity.videoSizes, activity.videoIndex, 1);
                break;
            case R.id.re_photo_iso:
                // Without ISO support, the row opens nothing.
                if (activity.isoSupported) {
                    choose(activity.isoValues, activity.isoIndex, 2);
                }
                break;
            case R.id.re_photo_wb:
                // Positions 0..4 follow this label order, and whiteBalanceIndex is passed
                // unchanged as the checked position.
                choose(new String[]{activity.getString(R.string.menu_photo_wb_auto),
                        activity.getString(R.string.menu_photo_wb_incandescent),
                        activity.getString(R.string.menu_photo_wb_daylight),
                        activity.getString(R.string.menu_photo_wb_fluorescent),
                        activity.getString(R.string.menu_photo_wb_cloudy_daylight)}, activity.whiteBalanceIndex, 3);
                break;
            case R.id.re_photo_exp:
                // Positions 0..6 stand for -3..+3
                choose(new String[]{"-3", "-2", "-1", "0", "1", "2", "3"}, activity.exposureIndex + 3, 4);
                break;
            case R.id.re_about:
                activity.startActivity(new Intent(activity, AboutActivity.class));
                break;
        }
    }

    /**
     * items and index go out under the same keys that ChooseActivity reads.
     */
    private void choose(String[] items, int index, int requestCode) {
        Intent intent = new Intent(activity, ChooseActivity.class);
        intent.putExtra("items", items);
        intent.putExtra("index", index);
        activity.startActivityForResult(intent, requestCode);
    }
}
