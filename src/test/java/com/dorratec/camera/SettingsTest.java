/*
 * Drives the settings screens the way a user reaches them: the main screen's menu popup starts
 * SettingActivity, its rows start ChooseActivity for a result, and back finishes SettingActivity.
 * Each chooser result is handed back by hand with receiveResult, since nothing else delivers it
 * here. The tests then read what was saved, either from SettingPrefs or by reopening the preview's
 * camera and reading its parameters. The field main links these steps: settingsIntent launches it
 * only when a test has not already done so. The about and web screens and a RippleView made in
 * code are checked along the same path.
 */
package com.dorratec.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Shared by settingsIntent, reopen and the SettingPrefs checks; a test that must prepare the
     * camera or the stored values first launches it itself before calling settingsIntent.
     */
    private MainActivity main;

    @Before
    public void start() {
        Host.setUp();
    }

    /**
     * Returns the intent the settings entry started; getNextStartedActivity takes it off
     * Robolectric's queue, so each call sees only the intent its own click produced.
     */
    private Intent settingsIntent() throws Exception {
        if (main == null) main = Host.launch();
        main.findViewById(R.id.menu).performClick();
        // The popup is not in the activity's view tree, so its content is reached through the last
        // popup window the application shadow recorded.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.menu_setting).performClick();
        // Idling runs anything the click posted to the main looper before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    private SettingActivity openSettings() throws Exception {
        return Robolectric.buildActivity(SettingActivity.class, settingsIntent()).setup().get();
    }

    // A tap on the row, then the frames the ripple draws until it completes.
    private static void tap(View row) {
        // Down at 0 ms and up at 50 ms, both at (5,5) inside the row, so the pair reads as a short
        // tap rather than a long press or a move out of the view.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // The 8x8 bitmap only gives draw somewhere to paint; the 60 draw calls are what let the
        // ripple finish, so the row's click has happened once tap returns.
        Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) row.draw(canvas);
    }

    /**
     * The request code says which setting the chooser is for; the first test pins 0 photo size, 1
     * video size, 2 ISO and 4 exposure.
     */
    private static ShadowActivity.IntentForResult openRow(SettingActivity settings, int row) {
        tap(settings.findViewById(row));
        return shadowOf(settings).getNextStartedActivityForResult();
    }

    private static ChooseActivity chooser(ShadowActivity.IntentForResult request) {
        return Robolectric.buildActivity(ChooseActivity.class, request.intent).setup().get();
    }

    // Picks a position in the chooser and hands its result back as the system does.
    private static void choose(SettingActivity settings, int row, int position) {
        ShadowActivity.IntentForResult request = openRow(settings, row);
        ChooseActivity chooser = chooser(request);
        ListView list = chooser.findViewById(R.id.choose_list);
        list.performItemClick(null, position, position);
        // A finishing chooser shows the item click set a result; receiveResult then delivers that
        // code and intent to SettingActivity under the original request.
        assertTrue(chooser.isFinishing());
        shadowOf(settings).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    /**
     * Both halves of the back key are sent; the saved-value checks in the tests all come after
     * this call.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    /**
     * Turning the camera off and on makes the preview open it again, so the parameters returned
     * are those applied on opening, not the ones left from launch.
     */
    private Camera.Parameters reopen() {
        main.cameraPreview.setCameraActive(false);
        main.cameraPreview.setCameraActive(true);
        return main.cameraPreview.camera.getParameters();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void menuSettingsChooseAndBackSavesForTheCamera() throws Exception {
        // The intent carries the camera's lists and state: photo sizes largest first, video sizes,
        // the active camera's index and the ISO values with auto first.
        Intent intent = settingsIntent();
        assertArrayEquals(new String[]{"4000x3000", "3840x2160", "1600x1200"}, intent.getStringArrayExtra("photo_sizes"));
        assertArrayEquals(new String[]{"1920x1080", "1280x720"}, intent.getStringArrayExtra("video_sizes"));
        assertEquals(0, intent.getIntExtra("camera_index", -1));
        assertTrue(intent.getBooleanExtra("iso_support", false));
        assertArrayEquals(new String[]{"auto", "100", "200", "400"}, intent.getStringArrayExtra("iso_values"));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        assertEquals("4000x3000", text(settings, R.id.photo_resolution));
        assertEquals("1920x1080", text(settings, R.id.video_resolution));

        ShadowActivity.IntentForResult request = openRow(settings, R.id.re_photo_ratio);
        assertEquals(0, request.requestCode);
        ListView list = chooser(request).findViewById(R.id.choose_list);
        assertEquals(3, list.getCount());
        // The chooser opens with the current choice checked: position 0, the 4000x3000 shown on
        // the row.
        assertEquals(0, list.getCheckedItemPosition());
        assertEquals(1, openRow(settings, R.id.re_video_ratio).requestCode);
        assertEquals(2, openRow(settings, R.id.re_photo_iso).requestCode);
        assertEquals(4, openRow(settings, R.id.re_photo_exp).requestCode);

        // Position 2 of the photo sizes is 1600x1200, and position 2 of white balance shows as the
        // daylight string; both rows change before back is pressed.
        choose(settings, R.id.re_photo_ratio, 2);
        choose(settings, R.id.re_photo_wb, 2);
        assertEquals("1600x1200", text(settings, R.id.photo_resolution));
        assertEquals(settings.getString(R.string.menu_photo_wb_daylight), text(settings, R.id.photo_white_balance));
        pressBack(settings);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // After reopening, the saved photo choice gives a 1600-wide picture and the saved white
        // balance reaches the camera as the value daylight.
        Camera.Parameters parameters = reopen();
        assertEquals(1600, parameters.getPictureSize().width);
        assertEquals("daylight", parameters.getWhiteBalance());
    }

    @Test
    public void frontCameraSettingsAreKeptApartByTheBackIcon() throws Exception {
        main = Host.launch();
        main.cameraPreview.switchCamera();
        Intent intent = settingsIntent();
        assertEquals(1, intent.getIntExtra("camera_index", -1));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        choose(settings, R.id.re_photo_ratio, 1);
        settings.findViewById(R.id.back).performClick();
        assertTrue(settings.isFinishing());

        main.cameraPreview.switchCamera();
        assertEquals(4000, main.cameraPreview.camera.getParameters().getPictureSize().width);
        main.cameraPreview.switchCamera();
        assertEquals(3840, main.cameraPreview.camera.getParameters().getPictureSize().width);
    }

    @Test
    public void switchesAreSavedAndUsedByTheCamera() throws Exception {
        SettingActivity settings = openSettings();
        // Each switch is clicked once from its default, so gps and mute become true while stable
        // and light become false.
        for (int id : new int[]{R.id.switch_gps, R.id.switch_audio, R.id.switch_stab, R.id.switch_light}) {
            settings.findViewById(id).performClick();
        }
        pressBack(settings);
        // The defaults passed to getBoolean are the opposite of the expected values, so a key that
        // was never written fails the check.
        assertTrue(SettingPrefs.getBoolean(main, "gps", false));
        assertTrue(SettingPrefs.getBoolean(main, "mute", false));
        assertFalse(SettingPrefs.getBoolean(main, "stable", true));
        assertFalse(SettingPrefs.getBoolean(main, "light", true));
        reopen();
        assertTrue(main.cameraPreview.gpsEnabled);
    }

    @Test
    public void resetRestoresFirstChosenSizesAndDefaults() throws Exception {
        // The largest picture size comes second, so the camera first chooses index 1.
        Camera camera = Camera.open(0);
        Camera.Parameters sizes = camera.getParameters();
        // The picture size list is overridden before launch, putting 1600x1200 at index 0 and
        // 4000x3000 at index 1.
        sizes.set("picture-size-values", "1600x1200,4000x3000,3840x2160");
        camera.setParameters(sizes);
        camera.release();
        main = Host.launch();
        // Values stored before settings open: photo index 0 shows as 1600x1200 and ISO index 2 as
        // 200 in the list auto, 100, 200, 400.
        SettingPrefs.putInt(main, "back_photo_index", 0);
        SettingPrefs.putInt(main, "back_video_index", 1);
        SettingPrefs.putInt(main, "back_iso_index", 2);
        SettingPrefs.putInt(main, "back_wb", 3);
        SettingPrefs.putInt(main, "back_exposure", 2);
        SettingActivity settings = openSettings();
        assertEquals("1600x1200", text(settings, R.id.photo_resolution));
        assertEquals("200", text(settings, R.id.photo_iso));

        // Reset returns the photo size to the first chosen index 1 (4000x3000), not to index 0,
        // and puts video size, ISO, white balance and exposure back to their defaults.
        settings.findViewById(R.id.reset).performClick();
        assertEquals("4000x3000", text(settings, R.id.photo_resolution));
        assertEquals("1920x1080", text(settings, R.id.video_resolution));
        // The ISO row shows the same auto string resource as the white balance row.
        assertEquals(settings.getString(R.string.menu_photo_wb_auto), text(settings, R.id.photo_iso));
        assertEquals(settings.getString(R.string.menu_photo_wb_auto), text(settings, R.id.photo_white_balance));
        assertEquals("0", text(settings, R.id.photo_exposure));
        pressBack(settings);

        // The reset values also reach the camera once it is reopened: 4000 wide, auto white
        // balance and no exposure offset.
        Camera.Parameters parameters = reopen();
        assertEquals(4000, parameters.getPictureSize().width);
        assertEquals("auto", parameters.getWhiteBalance());
        assertEquals(0, parameters.getExposureCompensation());
    }

    @Test
    public void exposurePositionIsSavedAndAppliedAsOffset() throws Exception {
        SettingActivity settings = openSettings();
        // Exposure positions 0 to 6 stand for offsets -3 to 3: position 0 shows -3 and opens the
        // chooser again with 0 checked, and position 6 shows 3.
        choose(settings, R.id.re_photo_exp, 0);
        assertEquals("-3", text(settings, R.id.photo_exposure));
        ShadowActivity.IntentForResult request = openRow(settings, R.id.re_photo_exp);
        assertEquals(0, ((ListView) chooser(request).findViewById(R.id.choose_list)).getCheckedItemPosition());
        choose(settings, R.id.re_photo_exp, 6);
        assertEquals("3", text(settings, R.id.photo_exposure));
        pressBack(settings);
        // What is stored and applied is the offset 3, not the chooser position 6.
        assertEquals(3, SettingPrefs.getInt(main, "back_exposure", 0));
        assertEquals(3, reopen().getExposureCompensation());
    }

    @Test
    public void chooserLeftWithBackKeepsTheValue() throws Exception {
        SettingActivity settings = openSettings();
        for (int row : new int[]{R.id.re_photo_ratio, R.id.re_photo_exp}) {
            ShadowActivity.IntentForResult request = openRow(settings, row);
            ChooseActivity chooser = chooser(request);
            pressBack(chooser);
            // Back still leaves a result intent, but one without an index extra.
            assertFalse(shadowOf(chooser).getResultIntent().hasExtra("index"));
            shadowOf(settings).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        }
        // With no index coming back, both rows keep their values: 4000x3000 and exposure 0.
        assertEquals("4000x3000", text(settings, R.id.photo_resolution));
        assertEquals("0", text(settings, R.id.photo_exposure));
    }

    @Test
    public void aboutShowsVersionAndOpensWebPages() throws Exception {
        SettingActivity settings = openSettings();
        tap(settings.findViewById(R.id.re_about));
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("V1.00", text(about, R.id.version));
        // A GATT disconnect broadcast reaches the open about screen, and after the looper runs it
        // the latest alert shows the disconnect text.
        LocalBroadcastManager.getInstance(about).sendBroadcast(new Intent("com.dorratec.gimbal.ACTION_GATT_DISCONNECTED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(about.getString(R.string.ble_disconnected), ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
        int[] rows = {R.id.addr, R.id.help, R.id.feedback};
        int[] titles = {R.string.about_addr, R.string.about_help, R.string.about_feedback};
        String[] pages = {"catid=19", "catid=27", "formid=13"};
        // Each row opens WebViewActivity with a Url containing that page's query part and the
        // row's title string as Title.
        for (int i = 0; i < 3; i++) {
            tap(about.findViewById(rows[i]));
            Intent web = shadowOf(about).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
            assertTrue(web.getStringExtra("Url").contains(pages[i]));
            assertEquals(about.getString(titles[i]), web.getStringExtra("Title"));
        }
    }

    @Test
    public void rippleViewMadeInCodeRipplesAndReportsTheTap() {
        // Built from a context alone, so no layout attributes are involved; the listener must
        // still fire after tap's draws.
        RippleView row = new RippleView(Robolectric.buildActivity(Activity.class).setup().get());
        boolean[] completed = {false};
        row.setOnRippleCompleteListener(v -> completed[0] = true);
        tap(row);
        assertTrue(completed[0]);
    }

    @Test
    public void webScreenLoadsTheUrlAndBackCloses() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        tap(about.findViewById(R.id.help));
        Intent intent = shadowOf(about).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The WebView loads exactly the Url extra, and the title view shows the Title extra.
        assertEquals(intent.getStringExtra("Url"), shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());
        assertEquals(web.getString(R.string.about_help), text(web, R.id.title));
        web.findViewById(R.id.back).performClick();
        assertTrue(web.isFinishing());
    }
}
