/*
 * Checks the camera preview's rules: which preview size goes with the capture size, where tap
 * focus and face rectangles land in the camera's -1000..1000 space, and retrying a camera that
 * failed to open. It also covers ISO taken from the flattened parameters, remote keys for zoom and
 * mode, and the short-way turn of buttons and popup icons. Every test starts from an activity
 * launched after Host.setUp and works on that activity's CameraPreviewView. Remote keys go in
 * through key, which CameraScreenTest reuses, and reach the activity as a local broadcast.
 */
package com.dorratec.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import standin.Host;
import standin.HostCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {
    private MainActivity a;
    private CameraPreviewView p;

    /**
     * Runs before each test, so each test works on a newly launched activity and its own preview.
     */
    @Before
    public void start() throws Exception {
        Host.setUp();
        a = Host.launch();
        p = a.cameraPreview;
    }

    /** A remote key as the service hands it on: command word 0xC020, key code in the fourth byte. */
    static void key(MainActivity activity, int code) {
        // The action string is also the key of the byte-array extra.
        String action = "com.dorratec.gimbal.ACTION_GATT_RECEIVE_BT";
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(action).putExtra(action, new byte[] {(byte) 0xC0, 0x20, 0, (byte) code}));
        // LocalBroadcastManager delivers through a handler on the main looper, so idling it here
        // runs the receiver before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Camera.Size previewSize() {
        return p.camera.getParameters().getPreviewSize();
    }

    @Test
    public void previewTakesLargestSizeOfTheCaptureSizesAspectClass() {
        Point screen = new Point();
        a.getSystemService(WindowManager.class).getDefaultDisplay().getRealSize(screen);
        // Photo 4000x3000 is 4:3: 640x480 wins over the larger 16:9 sizes, width follows the height
        assertEquals(640, previewSize().width);
        assertEquals(480, previewSize().height);
        // In photo mode the width follows the screen height at the 4:3 aspect, e.g. a screen 1080
        // pixels tall gives (int)(1.333… × 1080) = 1440.
        assertEquals((int) (4000 / 3000f * screen.y), p.getLayoutParams().width);
        // Video 1920x1080 is 16:9: the largest 16:9 preview size, the full screen width
        p.setCaptureMode(CaptureMode.VIDEO);
        assertEquals(1920, previewSize().width);
        // At 16:9 the preview takes the screen width instead of deriving it from the height.
        assertEquals(screen.x, p.getLayoutParams().width);
    }

    @Test
    public void focusAreaStaysInRangeAndFrontCameraIsMirrored() {
        int w = p.getWidth(), h = p.getHeight();
        // A tap at the top-left corner does not centre the 300-unit square on the tap; the square
        // is shifted to stay inside -1000..1000, and metering gets the same area.
        p.focusAt(0, 0);
        assertEquals(new Rect(-1000, -1000, -700, -700), p.camera.getParameters().getFocusAreas().get(0).rect);
        assertEquals(new Rect(-1000, -1000, -700, -700), p.camera.getParameters().getMeteringAreas().get(0).rect);
        // The opposite corner is held in range the same way, ending at 1000.
        p.focusAt(w, h);
        assertEquals(new Rect(700, 700, 1000, 1000), p.camera.getParameters().getFocusAreas().get(0).rect);
        Rect face = new Rect(-1000, -1000, -500, -500);
        // -1000..-500 is a quarter of the 2000-unit range on each axis, so the face maps to a
        // quarter of the view's width and height, offset by its left edge; a copy is passed
        // because face is checked again after the switch.
        assertEquals(new Rect(p.getLeft(), 0, p.getLeft() + w / 4, h / 4), p.mapRectToView(new Rect(face)));
        // The front camera runs no tap focus, and its face rects are mirrored
        p.switchCamera();
        Rect centre = p.camera.getParameters().getFocusAreas().get(0).rect;
        p.focusAt(0, 0);
        assertEquals(centre, p.camera.getParameters().getFocusAreas().get(0).rect);
        // Mirrored, the same face lands in the right-hand quarter, from 3w/4 to w.
        assertEquals(new Rect(p.getLeft() + 3 * w / 4, 0, p.getLeft() + w, h / 4), p.mapRectToView(face));
    }

    /** A camera that another app holds while busy is set. */
    @Implements(Camera.class)
    public static class BusyCamera extends HostCamera {
        /**
         * Static so the static open shadow can read it; it is not reset between tests, so the test
         * that sets it clears it before ending.
         */
        static boolean busy;

        @Implementation
        protected static Camera open(int cameraId) {
            // Fails with a RuntimeException, as Camera.open does when it cannot connect.
            if (busy) throw new RuntimeException("Fail to connect to camera service");
            return HostCamera.open(cameraId);
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void cameraThatCannotOpenIsTriedAgainAtTheNextActivation() {
        // Deactivating first releases the camera, so the next activation has to open it again.
        p.setCameraActive(false);
        BusyCamera.busy = true;
        p.setCameraActive(true);
        // The failed open leaves no camera and throws nothing out of setCameraActive.
        assertNull(p.camera);
        BusyCamera.busy = false;
        // With the camera free, the next activation opens it; the earlier failure is not held
        // against it.
        p.setCameraActive(true);
        assertNotNull(p.camera);
    }

    @Test
    public void isoKeyAndValuesComeFromTheFlattenedParameters() {
        assertTrue(p.isIsoSupported());
        assertArrayEquals(new String[] {"auto", "100", "200", "400"}, p.getISOValues());
        // Stored before switching so the front camera reads it: index 2 of auto, 100, 200, 400 is
        // "200", written to the "iso" key.
        SettingPrefs.putInt(a, "front_iso_index", 2);
        p.switchCamera();
        assertEquals("200", p.camera.getParameters().get("iso"));
        // A camera that lists no ISO values has none
        Camera.Parameters parameters = p.camera.getParameters();
        parameters.remove("iso");
        parameters.remove("iso-values");
        p.camera.setParameters(parameters);
        // Two switches end on the front camera again, and ISO support is expected to be judged
        // anew with both keys gone.
        p.switchCamera();
        p.switchCamera();
        assertFalse(p.isIsoSupported());
    }

    @Test
    public void remoteKeysZoomInStepsWithinBoundsAndCycleTheMode() {
        // Key 56 raises zoom by a step of 3 from 0; key 55 lowers it by the same step and stops at
        // 0.
        key(a, 56);
        assertEquals(3, p.getZoom());
        key(a, 55);
        assertEquals(0, p.getZoom());
        key(a, 55);
        assertEquals(0, p.getZoom());
        p.setZoom(29);
        // From 29 a step would reach 32, past the top of 30 seen below, so the step is refused
        // rather than clamped.
        key(a, 56);
        assertEquals(29, p.getZoom());
        p.setZoom(27);
        key(a, 56);
        // 27 + 3 lands exactly on 30, which is allowed.
        assertEquals(30, p.getZoom());

        // Key 71 moves to the next mode; with two modes it alternates, and video hides the HDR
        // button.
        key(a, 71);
        assertEquals(1, a.modeIndex);
        assertEquals(CaptureMode.VIDEO, p.mode);
        assertEquals(View.GONE, a.hdrButton.getVisibility());
        key(a, 71);
        assertEquals(0, a.modeIndex);
        assertEquals(CaptureMode.PHOTO, p.mode);
        assertEquals(View.VISIBLE, a.hdrButton.getVisibility());
    }

    private static float[] turn(View view) {
        // The from and to angles are private fields of RotateAnimation, read by reflection.
        Animation animation = view.getAnimation();
        return new float[] {ReflectionHelpers.getField(animation, "mFromDegrees"), ReflectionHelpers.getField(animation, "mToDegrees")};
    }

    @Test
    public void buttonsAndPopupIconsTurnTheShortWayBetween270And0() {
        a.findViewById(R.id.flash).performClick();
        PopupWindow popup = shadowOf(a.getApplication()).getLatestPopupWindow();
        FlashModePopup flash = (FlashModePopup) popup;
        View icon = popup.getContentView().findViewById(R.id.flash_torch);
        // Angles are the negated orientations; from 270 to 0 the start is written as 90, so the
        // turn is 90 degrees instead of 270.
        a.rotateButtons(270, 0);
        flash.rotateIcons(270, 0);
        assertArrayEquals(new float[] {90, 0}, turn(a.flashButton), 0);
        assertArrayEquals(new float[] {90, 0}, turn(icon), 0);
        a.rotateButtons(0, 270);
        flash.rotateIcons(0, 270);
        assertArrayEquals(new float[] {0, 90}, turn(a.flashButton), 0);
        assertArrayEquals(new float[] {0, 90}, turn(icon), 0);
        // Without a wrap, 90 to 180 is the plain negation -90 to -180.
        a.rotateButtons(90, 180);
        assertArrayEquals(new float[] {-90, -180}, turn(a.flashButton), 0);
    }
}
