/*
 * Drives the camera screen through its buttons, popups, touches, sensors and remote keys, and
 * checks what lands on disk, in MediaStore and on screen. Clicks go through click and choose,
 * which settle Host's clock afterwards so posted work and delayed saves finish before the
 * assertions. Saved files are found by extension in MediaHelper's save folder and matched against
 * MediaStore rows read in _id order. Video tests first pick the second mode with a tap on the
 * wheel picker, and several check how paused segments are merged into one file, also through
 * VideoMergeTask directly.
 */
package com.dorratec.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.PopupWindow;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Timer;
import java.util.TimerTask;
import javax.imageio.ImageIO;

import standin.Gimbal;
import standin.Host;
import standin.HostCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
    private MainActivity a;
    private CameraPreviewView p;

    @Before
    public void start() throws Exception {
        Host.setUp();
        a = Host.launch();
        p = a.cameraPreview;
    }

    /**
     * Settles after every click so whatever the click posted has run before the caller asserts.
     */
    private void click(int id) {
        a.findViewById(id).performClick();
        Host.settle(0);
    }

    private void choose(int button, int item) {
        click(button);
        // The latest popup the application shadow recorded is the one the button just opened.
        PopupWindow popup = shadowOf(a.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(item).performClick();
        Host.settle(0);
    }

    private String text(int id) {
        return ((IconTextView) a.findViewById(id)).getText().toString();
    }

    private static File[] saved(String ext) {
        // listFiles returns null when the folder is missing or is not a directory, as in the
        // failed-save tests, so an empty array is returned instead.
        File[] files = new File(MediaHelper.getSaveDir()).listFiles((d, n) -> n.endsWith(ext));
        return files == null ? new File[0] : files;
    }

    /** The _data of each row of a MediaStore table, oldest first. */
    private String[] rows(Uri table) {
        // Ordered by _id, so the last entry is the newest row; the cursor position gives each
        // value its slot.
        try (Cursor c = a.getContentResolver().query(table, new String[] {"_data"}, null, null, "_id")) {
            String[] data = new String[c.getCount()];
            while (c.moveToNext()) data[c.getPosition()] = c.getString(0);
            return data;
        }
    }

    private void movies() {
        View wheel = a.wheelPicker;
        long t = SystemClock.uptimeMillis();
        // Down and up 50 ms apart on the wheel's bottom edge select the mode below, which must be
        // index 1.
        float y = wheel.getHeight() - 1;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, wheel.getWidth() / 2f, y, 0));
        assertEquals(1, a.modeIndex);
    }

    @Test
    public void shutterSavesRegistersAndShowsPhotoWithFlashFromIcon() throws Exception {
        assertNull(a.albumView.getDrawable());
        // The flash mode is taken from the icon's text when the shutter is pressed, so setting the
        // text is enough to ask for flash.
        a.flashButton.setText(a.getString(R.string.icon_flash_on));
        a.findViewById(R.id.button_take).performClick();
        assertEquals("on", p.camera.getParameters().getFlashMode());
        Host.settle(1000);
        File[] photos = saved(".jpg");
        assertEquals(1, photos.length);
        // The file holds exactly the camera's JPEG bytes, not a re-encoded image.
        assertArrayEquals(HostCamera.jpeg(), Files.readAllBytes(photos[0].toPath()));
        assertArrayEquals(new String[] {photos[0].getPath()}, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        assertNotNull(((BitmapDrawable) a.albumView.getDrawable()).getBitmap());
        // The front camera's photo is mirrored: red on the right, blue on the left
        click(R.id.turn);
        // Deleted so the front photo is the only .jpg left and saved(".jpg")[0] finds it.
        photos[0].delete();
        click(R.id.button_take);
        Host.settle(1000);
        BufferedImage front = ImageIO.read(saved(".jpg")[0]);
        // getRGB returns packed ARGB: the low byte is blue and bits 16 to 23 are red, so the left
        // pixel must be strongly blue and the right one strongly red.
        assertTrue((front.getRGB(4, 24) & 0xFF) > 200 && (front.getRGB(59, 24) >> 16 & 0xFF) > 200);
    }

    @Test
    public void moviesRecordOneSegmentThenMergePausedSegments() throws Exception {
        movies();
        click(R.id.button_take);
        // Starting shows the timer, the pause button and the snapshot button.
        assertEquals(View.VISIBLE, a.recTimeView.getVisibility());
        assertEquals(View.VISIBLE, a.playButton.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.shot).getVisibility());
        Host.settle(2300);
        assertNotEquals("00:00", a.recTimeView.getText().toString());
        // Stopping an unpaused recording writes one file to the save folder and registers it.
        click(R.id.button_take);
        assertEquals(View.GONE, a.recTimeView.getVisibility());
        File[] one = saved(".mp4");
        assertEquals(1, one.length);
        assertArrayEquals(new String[] {one[0].getPath()}, rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));

        // Start, pause, resume and stop with short gaps give two segments; pausing turns the
        // button to the play icon.
        click(R.id.button_take);
        Host.settle(20);
        click(R.id.play);
        assertEquals(a.getString(R.string.icon_play), text(R.id.play));
        Host.settle(20);
        click(R.id.play);
        Host.settle(20);
        click(R.id.button_take);
        // The merge runs in the background, hence the long settle.
        Host.settle(1500);
        String[] videos = rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        assertEquals(2, videos.length);
        // Only the merged file lands in the save folder; the segments do not appear there.
        assertEquals(2, saved(".mp4").length);
        // videos[1] is the newest row, the merge; its single video track holds the samples of both
        // segments.
        Movie merged = MovieCreator.build(videos[1]);
        assertEquals(1, merged.getTracks().size());
        Track track = merged.getTracks().get(0);
        assertEquals("vide", track.getHandler());
        assertEquals(4, track.getSamples().size());

        // Stopped while paused: the two segments are merged all the same, and the next recording
        // starts with none left over, showing the pause icon
        click(R.id.button_take);
        // Three presses pause, resume and pause again, so the stop below comes while paused.
        for (int i = 0; i < 3; i++) {
            Host.settle(20);
            click(R.id.play);
        }
        click(R.id.button_take);
        Host.settle(1500);
        // The two segments are still merged and registered, as a third row.
        assertEquals(3, rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).length);
        click(R.id.button_take);
        // The new recording's button shows pause, so it is running and not paused.
        assertEquals(a.getString(R.string.icon_pause), text(R.id.play));
        Host.settle(20);
        click(R.id.button_take);
        Host.settle(1000);
        videos = rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        assertEquals(4, videos.length);
        // The paused-stop merge has as many samples as the earlier two-segment merge, and the last
        // recording only half that, so no segment carried over into it.
        assertEquals(4, MovieCreator.build(videos[2]).getTracks().get(0).getSamples().size());
        assertEquals(2, MovieCreator.build(videos[3]).getTracks().get(0).getSamples().size());
    }

    @Test
    public void savesThatCannotBeWrittenAreNeitherRegisteredNorShown() throws Exception {
        // The save folder's place is taken by a file
        File dir = new File(MediaHelper.getSaveDir());
        // The folder is empty at this point, so delete succeeds and a plain file can take its
        // name.
        dir.delete();
        assertTrue(dir.createNewFile());
        click(R.id.button_take);
        Host.settle(1000);
        // A snapshot save is tried as well, against the same blocked folder.
        p.saveSnapshot();
        Host.settle(1000);
        assertEquals(0, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).length);
        assertNull(a.albumView.getDrawable());
    }

    @Test
    public void mergeThatFailsKeepsThePartsItLeftOut() throws Exception {
        // A short recording supplies valid MP4 bytes for the parts; it is removed from the save
        // folder so it does not count below.
        p.startRecordingOriented(0);
        p.stopRecorder();
        File recorded = saved(".mp4")[0];
        byte[] good = Files.readAllBytes(recorded.toPath());
        recorded.delete();
        File[] parts = new File[3];
        // Parts live in the cache folder, outside the folder that saved lists.
        for (int i = 0; i < 3; i++) parts[i] = new File(a.getCacheDir(), i + ".mp4");
        VideoMergeTask merge = new VideoMergeTask(p);

        // A part that cannot be read is left out of the merge, and kept
        Files.write(parts[0].toPath(), good);
        Files.write(parts[1].toPath(), new byte[] {1, 2, 3});
        // A non-null result means a file was written; the readable part is used and deleted, the
        // 3-byte part is kept.
        assertNotNull(merge.mergeVideos(new String[] {parts[0].getPath(), parts[1].getPath()}));
        assertEquals(1, rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).length);
        assertFalse(parts[0].exists());
        assertTrue(parts[1].exists());

        // Parts of other frame sizes cannot be appended: nothing is written, both are kept
        byte[] wider = good.clone();
        // ISO-8859-1 maps each byte to one char, so the index is a byte offset; 28 bytes past the
        // mp4v name lies the sample entry's width field, and bumping its low byte changes the
        // frame width.
        int entry = new String(wider, "ISO-8859-1").indexOf("mp4v") + 28;
        wider[entry + 1]++;
        Files.write(parts[0].toPath(), good);
        Files.write(parts[2].toPath(), wider);
        // A null result: no file, no row, both parts left in place.
        assertNull(merge.mergeVideos(new String[] {parts[0].getPath(), parts[2].getPath()}));
        assertEquals(1, rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).length);
        assertTrue(parts[0].exists() && parts[2].exists());

        // The merged file cannot be written: nothing is registered, the parts are kept
        File dir = new File(MediaHelper.getSaveDir());
        // File.delete only removes an empty directory, so the saved videos go first.
        for (File f : saved(".mp4")) f.delete();
        dir.delete();
        assertTrue(dir.createNewFile());
        // parts[2] gets the good bytes again so the sizes match and only the write can fail.
        Files.write(parts[2].toPath(), good);
        assertNull(merge.mergeVideos(new String[] {parts[0].getPath(), parts[2].getPath()}));
        assertEquals(1, rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).length);
        assertTrue(parts[0].exists() && parts[2].exists());
    }

    @Test
    public void shotWhileRecordingSavesSnapshot() {
        movies();
        click(R.id.button_take);
        // The snapshot is taken while the recorder runs in video mode.
        click(R.id.shot);
        Host.settle(1000);
        File[] shots = saved(".jpg");
        assertEquals(1, shots.length);
        assertArrayEquals(new String[] {shots[0].getPath()}, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        // Stops the recording started above.
        click(R.id.button_take);
    }

    @Test
    public void turnButtonAndGimbalKeySwitchCamera() {
        click(R.id.turn);
        assertEquals(1, p.cameraIndex);
        // The preview's camera is the one HostCamera reports as current, the newly opened front
        // camera.
        assertEquals(Shadow.extract(p.camera), HostCamera.current());
        // Key 72 switches back to camera 0 and leaves a camera open.
        CameraRulesTest.key(a, 72);
        assertEquals(0, p.cameraIndex);
        assertNotNull(p.camera);
    }

    @Test
    public void flashPopupSetsIconAndTorch() {
        int[] items = {R.id.flash_torch, R.id.flash_auto, R.id.flash_off, R.id.flash_on};
        int[] icons = {R.string.icon_flash_torch, R.string.icon_flash_auto, R.string.icon_flash_off, R.string.icon_flash_on};
        for (int i = 0; i < 4; i++) {
            choose(R.id.flash, items[i]);
            // Only the torch item changes the live flash mode; auto, off and on leave it "off" and
            // are carried by the icon.
            assertEquals(i == 0 ? "torch" : "off", p.getFlashMode());
            assertEquals(a.getString(icons[i]), text(R.id.flash));
            // The popup opened again marks the mode the icon shows
            click(R.id.flash);
            PopupWindow popup = shadowOf(a.getApplication()).getLatestPopupWindow();
            // Blue marks the item that matches the icon's text.
            assertEquals(a.getColor(R.color.blue), ((IconTextView) popup.getContentView().findViewById(items[i])).getCurrentTextColor());
            // Dismissed so choose opens a new popup on the next round.
            popup.dismiss();
        }
    }

    @Test
    public void hdrPopupSetsSceneMode() {
        choose(R.id.hdr, R.id.hdr_on);
        // HDR on is the "hdr" scene mode; off goes back to "auto".
        assertEquals("hdr", p.getSceneMode());
        assertEquals(a.getString(R.string.icon_hdr_on), text(R.id.hdr));
        choose(R.id.hdr, R.id.hdr_off);
        assertEquals("auto", p.getSceneMode());
        assertEquals(a.getString(R.string.icon_hdr_off), text(R.id.hdr));
        // A camera that lists no scene modes keeps its own
        Camera.Parameters parameters = p.camera.getParameters();
        // Without the list of scene modes, choosing HDR leaves the scene mode unchanged.
        parameters.remove("scene-mode-values");
        p.camera.setParameters(parameters);
        choose(R.id.hdr, R.id.hdr_on);
        assertEquals("auto", p.getSceneMode());
    }

    @Test
    public void menuPopupOpensSettingsTogglesFaceAndGivesControlsBack() {
        click(R.id.menu);
        // While the menu popup is open, the menu and Bluetooth rows are hidden.
        assertEquals(View.GONE, a.findViewById(R.id.l_menu).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.l_bt).getVisibility());
        shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_setting).performClick();
        Host.settle(0);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        // Sizes are passed as width x height strings in the order the camera lists them, along
        // with the camera index and ISO values.
        assertArrayEquals(new String[] {"4000x3000", "3840x2160", "1600x1200"}, settings.getStringArrayExtra("photo_sizes"));
        assertArrayEquals(new String[] {"1920x1080", "1280x720"}, settings.getStringArrayExtra("video_sizes"));
        assertEquals(0, settings.getIntExtra("camera_index", -1));
        assertArrayEquals(new String[] {"auto", "100", "200", "400"}, settings.getStringArrayExtra("iso_values"));

        choose(R.id.menu, R.id.menu_face);
        // Face detection on starts detection on the current camera and reports it in the state
        // line.
        assertTrue(HostCamera.current().isFaceDetecting());
        assertEquals(a.getString(R.string.face_detection_start), a.stateView.getText().toString());

        click(R.id.menu);
        // controlsHidden holds while the popup shows and clears on dismissal, showing both rows
        // again.
        assertTrue(a.controlsHidden);
        shadowOf(a.getApplication()).getLatestPopupWindow().dismiss();
        Host.settle(0);
        assertFalse(a.controlsHidden);
        assertEquals(View.VISIBLE, a.findViewById(R.id.l_menu).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.l_bt).getVisibility());
    }

    @Test
    public void detectedFaceIsShownAndGoneWithNoFace() {
        // The WINDOW_FACE message switches face display on before faces arrive.
        a.messageHandler.sendEmptyMessage(MessageType.WINDOW_FACE.ordinal());
        Host.settle(0);
        Camera.Face face = new Camera.Face();
        face.rect = new Rect(-500, -500, 0, 0);
        face.score = 100;
        HostCamera.detectFaces(face);
        Host.settle(0);
        assertEquals(View.VISIBLE, a.faceView.getVisibility());
        int w = p.getWidth(), h = p.getHeight();
        // In the -1000..1000 range, -500 is (−500 + 1000) / 2000 = 1/4 and 0 is 1/2 of each axis;
        // the back camera is not mirrored, and the view's left is added to x.
        assertEquals(new Rect(p.getLeft() + w / 4, h / 4, p.getLeft() + w / 2, h / 2), ReflectionHelpers.getField(a.faceView, "region"));
        // A callback with no faces hides the rectangle.
        HostCamera.detectFaces();
        Host.settle(0);
        assertEquals(View.GONE, a.faceView.getVisibility());
    }

    @Test
    public void tapFocusesAndGimbalKeysZoomWhileRecording() {
        long t = SystemClock.uptimeMillis();
        // A tap at a quarter of width and height maps to -500 on both camera axes, and the
        // 300-unit square around it gives -650..-350.
        float x = p.getWidth() / 4f, y = p.getHeight() / 4f;
        a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        a.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(View.VISIBLE, a.focusView.getVisibility());
        assertEquals(new Rect(-650, -650, -350, -350), p.camera.getParameters().getFocusAreas().get(0).rect);
        ShadowCamera camera = Shadow.extract(p.camera);
        assertTrue(camera.hasRequestedAutoFocus());
        // Reporting success lets the focus marker be hidden after a delay, checked 3 s later.
        camera.invokeAutoFocusCallback(true, p.camera);
        Host.settle(3000);
        assertEquals(View.GONE, a.focusView.getVisibility());

        movies();
        click(R.id.button_take);
        // While recording, key 72 does not switch camera; instead, 600 ms later, zoom has risen
        // above 0.
        CameraRulesTest.key(a, 72);
        Host.settle(600);
        assertEquals(0, p.cameraIndex);
        int zoom = p.getZoom();
        assertTrue(zoom > 0);
        // Key 71 then brings the zoom down, and key 0 stops it: 400 ms later the value is
        // unchanged.
        CameraRulesTest.key(a, 71);
        Host.settle(300);
        CameraRulesTest.key(a, 0);
        Host.settle(200);
        assertTrue(p.getZoom() < zoom);
        zoom = p.getZoom();
        Host.settle(400);
        assertEquals(zoom, p.getZoom());
        click(R.id.button_take);
    }

    @Test
    public void albumOpensNewestPhoto() {
        click(R.id.button_take);
        Host.settle(1000);
        click(R.id.album);
        Intent review = shadowOf(a).getNextStartedActivity();
        // The album button starts a review intent on the newest photo's content URI.
        assertEquals("com.android.camera.action.REVIEW", review.getAction());
        try (Cursor c = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)), review.getData());
        }
    }

    @Test
    public void backTwiceDisconnectsAndCloses() {
        Gimbal gimbal = new Gimbal("C0:FF:EE:00:00:01", "Crane 2", "Crane 2");
        // A connected gimbal shows that closing disconnects it.
        a.application.connectDevice(gimbal.device.getAddress(), 10000);
        Host.settle(500);
        assertTrue(a.application.isConnected());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed and only shows the exit toast.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(a.getString(R.string.exit_info), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // A second press finishes the activity and disconnects.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(a.isFinishing());
        Host.settle(100);
        assertFalse(a.application.isConnected());
        // Once destroyed, its zoom and mode timers are stopped
        a.onDestroy();
        for (Timer timer : new Timer[] {a.zoomTimer, a.modeTimer}) {
            assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 0));
        }
    }

    @Test
    public void buttonsAndPopupIconsTurnWithThePhone() {
        click(R.id.flash);
        View popupIcon = shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.flash_auto);
        SensorManager sensors = (SensorManager) a.getSystemService(SensorManager.class);
        // Held upright and turned a quarter: pitch about -65 degrees, roll 0
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {0, 9, 4}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), new float[] {0, 0, -40}).build());
        // These readings give an orientation of 90, so each turning view animates to -90, the open
        // popup's icon included.
        assertEquals(90, a.buttonOrientation);
        for (View v : new View[] {a.flashButton, a.albumView, popupIcon}) {
            assertEquals(-90f, (float) ReflectionHelpers.getField((RotateAnimation) v.getAnimation(), "mToDegrees"), 0);
        }
        // The play button is not turned.
        assertNull(a.playButton.getAnimation());
    }

    @Test
    public void phoneComingToRestFocusesTheCentre() {
        SensorManager sensors = (SensorManager) a.getSystemService(SensorManager.class);
        float[][] readings = {{0, 9, 4}, {0, 0, -40}, {0, 9, 4}, {0, 0, -40}};
        for (int i = 0; i < 4; i++) {
            // Checked before each reading: the marker shows only after three readings, the third a
            // repeat of the first.
            assertEquals(i < 3 ? View.GONE : View.VISIBLE, a.focusView.getVisibility());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(
                    i % 2 == 0 ? Sensor.TYPE_ACCELEROMETER : Sensor.TYPE_MAGNETIC_FIELD), readings[i]).build());
        }
        // Moved by the first readings, still once they repeat: one focus at the centre
        assertEquals(0, a.motionState);
        assertEquals(View.VISIBLE, a.focusView.getVisibility());
        // The marker's centre lies within a pixel of the preview's horizontal centre.
        assertEquals(p.getWidth() / 2f, a.focusView.getX() + a.focusView.getLayoutParams().width / 2f, 1);
    }

    @Test
    public void pinchingApartZoomsIn() {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].y = 200;
        }
        // The second pointer's index goes in the action's pointer-index bits.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE};
        for (int step = 0; step < actions.length; step++) {
            // Spread is 100 for the down and pointer-down steps, then 160, 220 and 280 on the
            // moves, centred on x = 250.
            float spread = 100 + 60 * Math.max(0, step - 1);
            at[0].x = 250 - spread / 2;
            at[1].x = 250 + spread / 2;
            // The first event carries one pointer, the rest two.
            a.onTouchEvent(MotionEvent.obtain(0, step * 20, actions[step], step == 0 ? 1 : 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        assertTrue(p.getZoom() > 0);
    }
}
