// Stand-in for the vendor BLE OTA SDK's transfer engine, with a small protocol of its own:
// meta [0x01, size32 LE, crc16 LE] -> device [0x81, status]; data [0x02, seq16 LE, up to 16 bytes]
// paced by write completions; end [0x03] -> device [0x83, status]. Status 0 is ok; any other
// status ends the transfer.
package com.ota.core;

import com.ble.gatt.GattHandler;
import com.dorratec.camera.Crc16;

import java.nio.file.Files;
import java.nio.file.Paths;

public class OtaManager {
    private static final int CHUNK = 16;

    private GattHandler handler;
    private byte[] image;
    private int next;
    private boolean running;

    public OtaResult start(String path, GattHandler handler) {
        byte[] data;
        try {
            data = Files.readAllBytes(Paths.get(path));
        } catch (Exception e) {
            return OtaResult.OTA_RESULT_OPEN_FIRMWAREFILE_ERROR;
        }
        if (data.length == 0) {
            return OtaResult.OTA_RESULT_FW_SIZE_ERROR;
        }
        int size = data.length;
        int crc = Crc16.compute(data);
        this.handler = handler;
        image = data;
        next = -1;
        if (!handler.write(new byte[]{1, (byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24), (byte) crc, (byte) (crc >> 8)})) {
            return OtaResult.OTA_RESULT_SEND_META_ERROR;
        }
        running = true;
        return OtaResult.OTA_RESULT_SUCCESS;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * A device response: the meta answer starts the data, the end answer or an error ends the
     * transfer.
     */
    public void onDataReceived(byte[] notification) {
        if (!running || notification.length < 2) {
            return;
        }
        if (notification[1] != 0 || (notification[0] & 0xFF) == 0x83) {
            running = false;
        } else if ((notification[0] & 0xFF) == 0x81 && next < 0) {
            next = 0;
            sendNext();
        }
    }

    /**
     * The last write went out: send the next chunk, or the end packet after the last one.
     */
    public void onWriteComplete() {
        if (running && next >= 0) {
            sendNext();
        }
    }

    private void sendNext() {
        int offset = next * CHUNK;
        int chunks = (image.length + CHUNK - 1) / CHUNK;
        if (next > chunks) {
            return;
        }
        byte[] packet;
        if (next == chunks) {
            packet = new byte[]{3};
        } else {
            int length = Math.min(CHUNK, image.length - offset);
            packet = new byte[3 + length];
            packet[0] = 2;
            packet[1] = (byte) next;
            packet[2] = (byte) (next >> 8);
            System.arraycopy(image, offset, packet, 3, length);
        }
        next++;
        if (!handler.write(packet)) {
            running = false;
        }
    }
}
