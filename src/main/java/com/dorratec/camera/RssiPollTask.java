/*
 * Each tick only starts RSSI reads; the results come back asynchronously through the GATT
 * callback.
 */
package com.dorratec.camera;

import java.util.ArrayList;
import java.util.TimerTask;

/**
 * Asks every connected device for its RSSI; the answers are broadcast by ServiceGattCallback.
 */
class RssiPollTask extends TimerTask {
    final BluetoothLeService service;

    RssiPollTask(BluetoothLeService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Iterates over a copy, so connections added or removed meanwhile cannot break the loop;
        // disconnected ones are skipped.
        for (BleConnection connection : new ArrayList<>(service.connections)) {
            if (connection.isConnected()) {
                connection.getGatt().readRemoteRssi();
            }
        }
    }
}
