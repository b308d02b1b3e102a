/*
 * Robolectric tests of the gimbal link: CRC and frame layout, and matching replies to queued
 * commands in parseReceivedFrames. They also cover resending unanswered commands, filtering
 * DeviceConnectPopup's device list, and turning tracking packets into queued commands in
 * dispatchPacket. Each test starts from Host.setUp and the bound service, and ends by
 * disconnecting everything.
 */
package com.dorratec.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import standin.Gimbal;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class BleFrameTest {

    private BluetoothLeService service;

    @Before
    public void start() {
        Host.setUp();
        // Read from MyApplication, so it is non-null only once that class's service binding has
        // completed.
        service = ((MyApplication) RuntimeEnvironment.getApplication()).service;
    }

    @After
    public void stop() {
        service.disconnectAll();
        Host.settle(100);
    }

    @Test
    public void crcAndCommandFrame() {
        // The nine-digit check string pins down the CRC variant.
        assertEquals(0x4B37, Crc16.compute("123456789".getBytes(StandardCharsets.US_ASCII)));
        int crc = Crc16.compute(new byte[]{6, 1, 0x27, 2, 3});
        // The expected frame is 6, destination 1, command 0x27, value 0x0203 as 2 and 3, then the
        // CRC of those five bytes, high byte first.
        assertArrayEquals(new byte[]{6, 1, 0x27, 2, 3, (byte) (crc >> 8), (byte) crc}, new CommandPacket(1, 0x27, 0x0203).getBytes());
    }

    @Test
    public void badOrForeignRepliesAreSkippedUntilTheNextGoodFrame() {
        // Two identical commands, so two replies are awaited.
        service.enqueueCommand(1, 0x27, 0);
        service.enqueueCommand(1, 0x27, 0);
        byte[] badCrc = new CommandPacket(1, 0x27, 1).getBytes();
        // Flips the lowest bit of the CRC's low byte, so the frame fails its check.
        badCrc[6] ^= 1;
        // Feeds a bad-CRC frame, a reply to another command (0x04) and a good 0x27 reply, back to
        // back in one buffer.
        for (byte[] frame : new byte[][]{badCrc, new CommandPacket(1, 0x04, 1).getBytes(), new CommandPacket(1, 0x27, 2).getBytes()}) {
            for (byte b : frame) {
                service.receiveBuffer.add(b);
            }
        }
        service.parseReceivedFrames(null);
        // Only the good frame matched: one command is still awaited
        assertEquals(1, service.commandQueue.size());
        // Even the rejected bytes are consumed.
        assertTrue(service.receiveBuffer.isEmpty());
        // The last awaited reply, with a further frame behind it: nothing is left to match
        for (byte[] frame : new byte[][]{new CommandPacket(1, 0x27, 3).getBytes(), new CommandPacket(1, 0x27, 4).getBytes()}) {
            for (byte b : frame) {
                service.receiveBuffer.add(b);
            }
        }
        service.parseReceivedFrames(null);
        assertTrue(service.commandQueue.isEmpty());
    }

    @Test
    public void unansweredCommandsAreResentTogether() {
        Gimbal gimbal = new Gimbal("00:11:22:33:44:55", "Crane", "CR-2");
        service.connectDevice("00:11:22:33:44:55", 10000);
        Host.settle(300);
        // With replies cut off, both commands stay unanswered.
        gimbal.silent = true;
        service.enqueueCommand(0, 0x1002, 1);
        Host.settle(100);
        service.enqueueCommand(0, 0x1001, 2);
        Host.settle(1500);
        // 14 bytes are two 7-byte command frames in one write, so the resend carries both
        // unanswered commands.
        assertEquals(14, shadowOf(service.connections.get(0).getGatt()).getLatestWrittenBytes().length);
        // Entries 1 and 2 of what the gimbal received hold the two commands, in order.
        assertArrayEquals(new int[]{0x1002, 1}, gimbal.tracking.get(1));
        assertArrayEquals(new int[]{0x1001, 2}, gimbal.tracking.get(2));
        gimbal.silent = false;
        // Once replies flow again, every queued command is matched and removed.
        Host.settle(1500);
        assertTrue(service.commandQueue.isEmpty());

        // A destroyed service sends nothing more
        service.onDestroy();
        // Counted after onDestroy, so any later arrival would show up as growth.
        int received = gimbal.tracking.size();
        service.enqueueCommand(0, 0x1002, 3);
        Host.settle(100);
        assertEquals(received, gimbal.tracking.size());
    }

    @Test
    public void popupListsByAdvertisedCompanyIdAndNameOnly() {
        // A bare Activity is enough to host the popup.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Bluetooth (and its scanning while off) is still off when the popup opens, and on by the
        // time it scans
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DeviceConnectPopup popup = new DeviceConnectPopup(activity, new Handler(Looper.getMainLooper()));
        // Lets the popup's main-looper work for the first 2.1 s run before any device advertises.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        new Gimbal("00:11:22:33:44:77", "Cam", "CR-2").advertise();
        // A raw advertisement from another address, which the popup must not list.
        byte[] other = {6, 8, 'P', 'h', 'o', 'n', 'e', 5, (byte) 0xFF, 0x4C, 0, 1, 2};
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:88"),
                ScanRecord.parseFromBytes(other), -50, 0);
        // Delivered to every scan callback registered on the scanner, whichever one the popup
        // started.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        Host.settle(50);
        assertEquals(1, popup.devices.size());
        // Only the gimbal is listed, as "Cam" rather than "CR-2".
        assertEquals("Cam", popup.devices.get(0).get("ItemName"));
    }

    @Test
    public void dispatchForwardsTrackingOnlyWhileTheQueueIsShort() {
        // Four-byte groups of a big-endian command id and value: 0x1001=5, 0x1002=6 and 0xC120=7;
        // the trailing five bytes add no command.
        service.dispatchPacket(new byte[]{0x10, 0x01, 0, 5, 0x10, 0x02, 0, 6, (byte) 0xC1, 0x20, 0, 7, 0x12, 0x34, 0, 0, 1});
        assertEquals(3, service.commandQueue.size());
        // Queued for destination 0, in packet order.
        assertArrayEquals(new CommandPacket(0, 0x1001, 5).getBytes(), service.commandQueue.get(0).getBytes());
        assertEquals(0xC120, service.commandQueue.get(2).getCommandId());
        // With three commands already queued, the 0x1001 group is dropped while 0xC121 is still
        // added.
        service.dispatchPacket(new byte[]{0x10, 0x01, 0, 5, (byte) 0xC1, 0x21, 0, 8});
        assertEquals(4, service.commandQueue.size());
        assertEquals(0xC121, service.commandQueue.get(3).getCommandId());
    }
}
