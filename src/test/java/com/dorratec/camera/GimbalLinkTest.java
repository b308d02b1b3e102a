/*
 * Tests the Bluetooth link between the app and a gimbal: connecting and disconnecting from the
 * device popup, and reconnecting a saved address at launch. It also covers gimbal mode reports and
 * keys, commands from a second remote device, face tracking commands, and sending a firmware file.
 * Each test gets a fresh Gimbal at a fixed address and uses the MyApplication instance that holds
 * the connection. The @After step disconnects and settles so no link carries into the next test.
 */
package com.dorratec.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import standin.Gimbal;
import standin.Host;
import standin.HostCamera;

@RunWith(RobolectricTestRunner.class)
public class GimbalLinkTest {
    /**
     * Also stored as the saved address, so launches reconnect to this gimbal.
     */
    static final String ADDRESS = "00:11:22:33:44:55";

    private MyApplication app;
    private Gimbal gimbal;

    @Before
    public void start() {
        Host.setUp();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        gimbal = new Gimbal(ADDRESS, "Crane", "CR-2");
    }

    @After
    public void stop() {
        app.disconnect();
        Host.settle(100);
    }

    /** Launches the app with the gimbal's address saved, so it reconnects by itself. */
    private MainActivity launchConnected() throws Exception {
        // Saved before launch, as the activity reads it while starting.
        SettingPrefs.putString(app, "address", ADDRESS);
        MainActivity activity = Host.launch();
        // Gives the reconnection time to finish.
        Host.settle(300);
        return activity;
    }

    private ListView openConnectPopup(MainActivity activity) {
        activity.findViewById(R.id.ble_connect).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup instanceof DeviceConnectPopup && popup.isShowing());
        return popup.getContentView().findViewById(R.id.ble_list);
    }

    @Test
    public void popupConnectsAndDisconnectsTheGimbal() throws Exception {
        MainActivity activity = Host.launch();
        ListView list = openConnectPopup(activity);
        // The clock is moved on 2.1 s before the gimbal advertises; the advertisement is then
        // expected as the first row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        gimbal.advertise();
        Host.settle(50);
        Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(0);
        assertEquals("Crane", row.get("ItemName"));
        assertEquals(R.mipmap.listview_strength4, row.get("ItemStrength"));

        list.performItemClick(null, 0, 0);
        Host.settle(300);
        // Connecting from the list saves the address for later launches.
        assertEquals(ADDRESS, SettingPrefs.getString(app, "address", ""));
        assertTrue(gimbal.isConnected() && app.isConnected() && app.isBluetoothReady());
        assertEquals(activity.getString(R.string.ble_state_found), activity.stateView.getText().toString());
        assertEquals("Crane", app.getDeviceName());

        list = openConnectPopup(activity);
        // Reopened while connected, the first row is the connected gimbal, and clicking it
        // disconnects and clears the saved address.
        assertEquals(ADDRESS, ((Map<?, ?>) list.getAdapter().getItem(0)).get("ItemAddress"));
        list.performItemClick(null, 0, 0);
        Host.settle(100);
        assertFalse(gimbal.isConnected() || app.isConnected());
        assertEquals("", SettingPrefs.getString(app, "address", ""));
    }

    @Test
    public void modeReportsRemoteKeysAndRemotePackets() throws Exception {
        MainActivity activity = launchConnected();
        // Mode 2 shows as mode_full once the gimbal's status reaches the app.
        gimbal.mode = 2;
        Host.settle(1500);
        assertEquals(activity.getString(R.string.mode_full), activity.stateView.getText().toString());

        assertNull(MediaHelper.getInstance(activity).lastUri);
        // Key 54 takes a photo, which sets MediaHelper's lastUri; 56, 55, 71 and 72 act as in the
        // broadcast key tests.
        gimbal.sendKey(54);
        Host.settle(500);
        assertNotNull(MediaHelper.getInstance(activity).lastUri);
        gimbal.sendKey(56);
        Host.settle(50);
        assertEquals(3, activity.cameraPreview.getZoom());
        gimbal.sendKey(55);
        Host.settle(50);
        assertEquals(0, activity.cameraPreview.getZoom());
        gimbal.sendKey(71);
        Host.settle(50);
        assertEquals(1, activity.modeIndex);
        gimbal.sendKey(72);
        Host.settle(50);
        assertEquals(1, activity.cameraPreview.getCameraIndex());

        Gimbal remote = new Gimbal("00:11:22:33:44:66", "ZW-B01", "ZW-B01");
        // A second device is connected alongside the gimbal and acts as a remote.
        app.connectDevice("00:11:22:33:44:66", 10000);
        Host.settle(300);
        assertTrue(remote.isConnected());
        remote.sendRemote(new byte[]{0x10, 0x02, 0x0B, (byte) 0xB8});
        Host.settle(200);
        // The remote's four bytes reach the gimbal as command 0x1002 with value 0x0BB8 = 3000,
        // each byte pair read big-endian.
        assertArrayEquals(new int[]{0x1002, 3000}, gimbal.tracking.get(gimbal.tracking.size() - 1));
    }

    @Test
    public void faceAwayFromTheCentreIsTracked() throws Exception {
        MainActivity activity = launchConnected();
        activity.messageHandler.sendEmptyMessage(MessageType.WINDOW_FACE.ordinal());
        Host.settle(50);
        Camera.Face face = new Camera.Face();
        // The face sits right of and above the centre of the -1000..1000 range, so tracking
        // commands are expected.
        face.rect = new Rect(200, -300, 400, -100);
        face.score = 90;
        HostCamera.detectFaces(face);
        Host.settle(200);
        // The first two commands the gimbal records, in this order.
        assertArrayEquals(new int[]{0x1002, 3276}, gimbal.tracking.get(0));
        assertArrayEquals(new int[]{0x1001, 2867}, gimbal.tracking.get(1));
        // Switched off, the last face's rectangle goes with it
        assertEquals(View.VISIBLE, activity.faceView.getVisibility());
        // A second WINDOW_FACE message switches face display off.
        activity.messageHandler.sendEmptyMessage(MessageType.WINDOW_FACE.ordinal());
        Host.settle(50);
        assertEquals(View.GONE, activity.faceView.getVisibility());
    }

    @Test
    public void launchReconnectsTheSavedGimbal() throws Exception {
        launchConnected();
        assertTrue(gimbal.isConnected() && app.isConnected());
    }

    @Test
    public void otaSendsTheFirmwareFile() throws Exception {
        OtaActivity ota = Robolectric.buildActivity(OtaActivity.class).setup().get();
        TextView state = ota.findViewById(R.id.ota_state);
        ota.findViewById(R.id.ota_start).performClick();
        Host.settle(50);
        // Without a link, the OTA screen reports disconnected.
        assertEquals(ota.getString(R.string.ble_disconnected), state.getText().toString());
        app.connectDevice(ADDRESS, 10000);
        Host.settle(300);
        ota.findViewById(R.id.ota_start).performClick();
        Host.settle(50);
        // Linked, but no ota.bin exists yet in the app's external files folder.
        assertEquals("Open firmware file failed", state.getText().toString());

        byte[] image = new byte[1000];
        for (int i = 0; i < image.length; i++) {
            // 31 is odd, so any 256 consecutive bytes all differ, and misplaced or dropped chunks
            // would not match.
            image[i] = (byte) (i * 31);
        }
        Files.write(new File(ota.getExternalFilesDir(null), "ota.bin").toPath(), image);
        ota.findViewById(R.id.ota_start).performClick();
        Host.settle(1200);
        assertArrayEquals(image, gimbal.otaImage);
        // When the transfer ends, the service's running flag is cleared and the state text
        // emptied.
        assertFalse(app.service.otaRunning);
        assertEquals("", state.getText().toString());
    }
}
