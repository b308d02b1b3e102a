/*
 * Runs the app and gimbal update flows against a VendorServer started fresh for each test and
 * stopped after it, with a Gimbal answering the app over Bluetooth. The long tests connect, open
 * UpdateActivity and poll with until, which lets Host.settle advance the app between checks, until
 * dialogs, state or replies reach the expected point. The short tests call UpdateActivity's parts
 * directly: private frame builders by reflection, firmware verification and block parsing, the
 * TransferTask resend timer, and handleUpdatePacket's section matching. Those start from
 * idleUpdate, which has no gimbal and holds the server's firmware.
 */
package com.dorratec.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.Gimbal;
import standin.Host;
import standin.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private VendorServer vendor;
    private Gimbal gimbal;
    /**
     * Kept from openUpdate so a test can drive the activity through pause, stop and destroy;
     * gimbal is set there too.
     */
    private ActivityController<UpdateActivity> update;

    @Before
    public void start() throws IOException {
        Host.setUp();
        vendor = VendorServer.start();
    }

    @After
    public void stop() throws IOException {
        vendor.stop();
    }

    /**
     * Checks done, lets Host.settle(20) run while it is false and wall-clock time remains, and
     * returns the final check, so a timeout fails as a false assertTrue.
     */
    private static boolean until(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) Host.settle(20);
        return done.getAsBoolean();
    }

    /**
     * Paths are relative to the directory the tests run in; the content is compared with the
     * dialog text as UTF-8.
     */
    private static String file(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
    }

    private static SweetAlertDialog latest() {
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void appUpdateDownloadsTheApkAndTheSignatureCheckRefusesIt() throws Exception {
        MainActivity activity = Host.launch();
        // The update offer appears on its own after launch, with the changelog the server holds
        // for the app.
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null, 5000));
        assertEquals(file("stubs/server/App/Camera-Gimbal/changelog-en.txt"), latest().getContentText());
        latest().findViewById(R.id.confirm_button).performClick();
        assertTrue(until(() -> ShadowToast.getLatestToast() != null, 5000));
        assertEquals(activity.getString(R.string.update_downloading) + " 100%", activity.updateDialog.getContentText());
        assertEquals(activity.getString(R.string.update_json_error), ShadowToast.getTextOfLatestToast());
        // After the download reaches 100% the json error toast is shown, no APK is left in the
        // external cache and no further activity is started.
        assertFalse(new File(activity.getExternalCacheDir(), "Camera-Gimbal.apk").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Connects the gimbal as the app does and opens the update screen once it has both versions. */
    private UpdateActivity openUpdate() {
        gimbal = new Gimbal("C0:FF:EE:00:00:01", "Crane 2", "Crane 2");
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // The address is the one the Gimbal above was built with, so this connection reaches it.
        app.connectDevice("C0:FF:EE:00:00:01", 10000);
        // The device name is awaited rather than assumed, since connecting and reading the device
        // information complete later on the main looper.
        assertTrue(until(() -> "Crane".equals(app.getDeviceName()), 5000));
        update = Robolectric.buildActivity(UpdateActivity.class).setup();
        UpdateActivity a = update.get();
        // Both the server's info and the gimbal's version arrive after setup, so the screen is
        // polled until it holds both.
        assertTrue(until(() -> a.hasRemoteInfo && a.deviceVersion != 0, 5000));
        return a;
    }

    @Test
    public void gimbalFirmwareUpdateSkipsTheMatchingBlockAndWritesTheOther() throws Exception {
        UpdateActivity a = openUpdate();
        // The gimbal's version 104 shows as V1.04 and the server offers V1.05.
        assertEquals("V1.04", a.currentVersionText.getText().toString());
        assertEquals("V1.05", a.lastVersionText.getText().toString());
        assertEquals("2026-11-20", a.changeDateText.getText().toString());
        RippleView log = a.findViewById(R.id.log);
        // startRipple with an up event, then 60 draws, runs the log row's click without a touch;
        // the dialog then shows the firmware changelog.
        log.startRipple(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Canvas canvas = new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) log.draw(canvas);
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null, 5000));
        assertEquals(file("stubs/server/App/Crane/changelog-en.txt"), latest().getContentText());

        StringBuilder replies = new StringBuilder();
        // Each reply broadcast keeps its bytes under the action name; the first byte, which Gimbal
        // echoes from the command (index in the high nibble, type in the low), is logged in order.
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                replies.append(String.format(" %02x", intent.getByteArrayExtra(intent.getAction())[0]));
            }
        }, new IntentFilter("com.dorratec.gimbal.ACTION_GATT_RECEIVE_UPDATE"));
        a.startButton.performClick();
        SweetAlertDialog progress = a.progressDialog;
        assertEquals(a.getString(R.string.update_downloading) + " 0%", progress.getContentText());
        assertTrue(until(() -> progress.getAlerType() == SweetAlertDialog.SUCCESS_TYPE, 15000));
        assertEquals(a.getString(R.string.update_program) + " 100%", progress.getContentText());
        // Settling and then 100 ms of main looper time let the finish reply and the version
        // refresh arrive before V1.05 and version 105 are checked.
        Host.settle(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("V1.05", a.currentVersionText.getText().toString());
        assertEquals(105, gimbal.version);
        // queries of sections 1..3 (3 answers non-zero), block 1's checksum matches, block 2's
        // length packet is resent, then six data packets of section 2 (the finish's answer may
        // come after data mode ends)
        assertEquals(" 11 14 21 31 14 13 14 23 23 22 22 22 22 22 22", replies.toString().replace(" 16", ""));
        // Section 2 must hold bytes 1034 to 1733 of the served firmware, which is block 2: offset
        // 1034, 700 bytes, as parseBlocksReadsEachBlockOfTheFirmware pins.
        assertArrayEquals(Arrays.copyOfRange(VendorServer.firmware(), 1034, 1734), gimbal.section(2));
        assertFalse(a.updating);
    }

    @Test
    public void damagedFirmwareIsRefusedBeforeTheGimbalIsAsked() {
        // The damaged download is refused with update_ptz_err, and 300 ms later the gimbal has
        // still not entered update mode, which only command 0xC107 does.
        vendor.corruptFirmware = true;
        UpdateActivity a = openUpdate();
        a.startButton.performClick();
        assertTrue(until(() -> latest().getAlerType() == SweetAlertDialog.ERROR_TYPE, 5000));
        assertEquals(a.getString(R.string.update_ptz_err), latest().getContentText());
        Host.settle(300);
        assertFalse(gimbal.updating);
        assertFalse(a.updating);
    }

    @Test
    public void disconnectDuringTheTransferInterruptsIt() {
        UpdateActivity a = openUpdate();
        a.startButton.performClick();
        // state 9: block 2's checksum differs, its length packet waits to be resent
        assertTrue(until(() -> a.state == 9, 15000));
        // Gimbal posts the disconnection to the main looper, so settling lets it reach the app
        // before the progress dialog shows the interrupt error.
        gimbal.disconnect();
        Host.settle(100);
        assertEquals(SweetAlertDialog.ERROR_TYPE, a.progressDialog.getAlerType());
        assertEquals(a.getString(R.string.update_interrupt), a.progressDialog.getContentText());
    }

    @Test
    public void leavingDuringTheTransferEndsItAndDataMode() {
        UpdateActivity a = openUpdate();
        a.startButton.performClick();
        assertTrue(until(() -> a.state == 9, 15000));
        // Destroying the screen mid-transfer must leave data mode and stop writing: replyCounter
        // stays the same over the next 1200 ms.
        update.pause().stop().destroy();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        assertFalse(app.isDataMode());
        int sent = a.replyCounter;
        Host.settle(1200);
        assertEquals(sent, a.replyCounter);
    }

    /**
     * Builds an expected frame: '$', '<', the payload length in byte 2 with byte 3 zero (the
     * payloads here are under 256 bytes), the payload from byte 4, then its Crc16 low byte first;
     * payload {0x21, 0} gives an 8-byte frame with length 2.
     */
    private static byte[] frame(int... payload) {
        byte[] p = new byte[payload.length];
        for (int i = 0; i < p.length; i++) p[i] = (byte) payload[i];
        int crc = Crc16.compute(p);
        byte[] f = new byte[p.length + 6];
        f[0] = '$';
        f[1] = '<';
        f[2] = (byte) p.length;
        System.arraycopy(p, 0, f, 4, p.length);
        f[p.length + 4] = (byte) crc;
        f[p.length + 5] = (byte) (crc >> 8);
        return f;
    }

    /**
     * Calls a private builder by name; a byte[] argument is passed as byte[] and any other as int,
     * so only builders taking those types can be reached this way.
     */
    private static byte[] call(UpdateActivity a, String builder, Object... args) {
        ClassParameter<?>[] parameters = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++)
            parameters[i] = ClassParameter.from(args[i] instanceof byte[] ? byte[].class : int.class, args[i]);
        return ReflectionHelpers.callInstanceMethod(a, builder, parameters);
    }

    /**
     * No gimbal is connected; the served firmware is set so the helpers have data to work on.
     */
    private static UpdateActivity idleUpdate() {
        UpdateActivity a = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        a.firmwareData = VendorServer.firmware();
        return a;
    }

    @Test
    public void framesCarryIndexTypeLengthAndLittleEndianCrc() {
        UpdateActivity a = idleUpdate();
        // A fixed checksum for a known input, so a change to Crc16 shows here before it shows in
        // the frame checks.
        assertEquals(0x4B37, Crc16.compute("123456789".getBytes()));
        // buildHandshake(2, 1) gives 0x21, index 2 high and type 1 low; buildLengthPacket(2, 3,
        // 0x012345) gives 0x23 then the length as 45 23 01 and a zero; buildDataPacket(1, 2,
        // 0x0102, data) gives 0x12, the packet number as 02 01, then the data.
        assertArrayEquals(frame(0x21, 0), call(a, "buildHandshake", 2, 1));
        assertArrayEquals(frame(0x23, 0, 0x45, 0x23, 0x01, 0), call(a, "buildLengthPacket", 2, 3, 0x012345));
        assertArrayEquals(frame(0x12, 0, 0x02, 0x01, 9, 8, 7), call(a, "buildDataPacket", 1, 2, 0x0102, new byte[]{9, 8, 7}));
    }

    @Test
    public void verifyFirmwareChecksMagicSizeAndCrc() {
        UpdateActivity a = idleUpdate();
        assertTrue(a.verifyFirmware());
        byte[] size = VendorServer.firmware();
        // Size byte 4 lowered and magic byte 0 changed get a recomputed trailing CRC, so only the
        // size or magic check can refuse them; the bit flipped at 500 keeps the old CRC, so only
        // the CRC check can.
        size[4]--;
        byte[] magic = VendorServer.firmware();
        magic[0] = 'Q';
        for (byte[] f : new byte[][]{size, magic}) {
            int crc = Crc16.compute(Arrays.copyOf(f, f.length - 2));
            f[f.length - 2] = (byte) crc;
            f[f.length - 1] = (byte) (crc >> 8);
        }
        byte[] crc = VendorServer.firmware();
        crc[500] ^= 1;
        for (byte[] f : new byte[][]{size, magic, crc}) {
            a.firmwareData = f;
            assertFalse(a.verifyFirmware());
        }
    }

    @Test
    public void parseBlocksReadsEachBlockOfTheFirmware() {
        UpdateActivity a = idleUpdate();
        a.parseBlocks();
        byte[] f = a.firmwareData;
        assertEquals(2, a.blocks.size());
        // Block 1 starts at 24 with 1000 bytes; block 2 starts at 1034, 10 bytes after block 1
        // ends, with 700; each has flags 1 and the Crc16 of exactly its bytes.
        int[][] expected = {{24, 1000, 1}, {1034, 700, 2}};
        for (int i = 0; i < 2; i++) {
            FirmwareBlock b = a.blocks.get(i);
            int[] e = expected[i];
            assertArrayEquals(new int[]{e[0], e[1], e[2], 1, Crc16.compute(Arrays.copyOfRange(f, e[0], e[0] + e[1]))},
                    new int[]{b.getOffset(), b.getSize(), b.getType(), b.getFlags(), b.getChecksum()});
        }
    }

    @Test
    public void transferTaskWritesOnceAndAgainOnlyWhenNoReplyComes() {
        UpdateActivity a = idleUpdate();
        TransferTask task = new TransferTask(a);
        a.lastCommand = frame(0x11, 0);
        task.run();
        assertEquals(1, a.replyCounter);
        for (int i = 1; i < TransferTask.RESEND_TICKS; i++) task.run();
        a.onSendFinished();
        for (int i = 1; i < TransferTask.RESEND_TICKS; i++) task.run();
        assertEquals(1, a.replyCounter);
        task.run();
        assertEquals(2, a.replyCounter);
        a.lastCommand = frame(0x14, 0);
        task.run();
        assertEquals(1, a.replyCounter);
    }

    private static byte[] section(UpdateActivity a, int type) {
        // A 16-byte section answer shaped like Gimbal's: byte 0 echoes the pending command byte,
        // 128 at 6, 16 at 8, 1 at 12, and at 14 the value matched against block types.
        byte[] d = new byte[16];
        d[0] = a.lastCommand[4];
        d[6] = (byte) 128;
        d[8] = 16;
        d[12] = 1;
        d[14] = (byte) type;
        return d;
    }

    @Test
    public void sectionsThatDoNotMatchTheBlocksEndTheUpdate() {
        UpdateActivity a = idleUpdate();
        a.parseBlocks();
        a.updating = true;
        SweetAlertDialog progress = a.progressDialog = new SweetAlertDialog(a, SweetAlertDialog.PROGRESS_TYPE);
        progress.show();
        a.lastCommand = frame(0x11, 0);
        // The first byte 0x21 is not the pending command's 0x11, so the reply is ignored and state
        // stays 0.
        a.handleUpdatePacket(new byte[]{0x21, 0, 0, 0});
        assertEquals(0, a.state);
        // Answers in turn: a section of type 1, a zero-status reply, a section of type 5 that
        // matches no block, and a status of 1 like the one Gimbal gives for an unknown section;
        // state is then 3.
        a.handleUpdatePacket(section(a, 1));
        a.handleUpdatePacket(new byte[]{a.lastCommand[4], 0, 0, 0});
        a.handleUpdatePacket(section(a, 5));
        a.handleUpdatePacket(new byte[]{a.lastCommand[4], 1, 0, 0});
        assertEquals(3, a.state);
        // The next reply ends the queries without a section for every block, so the update stops
        // with update_no_match, drops progressDialog and clears updating.
        a.handleUpdatePacket(new byte[]{a.lastCommand[4], 0, 0, 0});
        assertEquals(a.getString(R.string.update_no_match), progress.getContentText());
        assertNull(a.progressDialog);
        assertFalse(a.updating);
    }
}
