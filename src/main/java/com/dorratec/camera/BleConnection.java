/*
 * Plain holder for one BLE link's state: the GATT handle, the model and firmware revision strings,
 * and the connected and ready flags, each exposed through a getter and a setter with no checks.
 */
package com.dorratec.camera;

import android.bluetooth.BluetoothGatt;

public class BleConnection {
    private BluetoothGatt gatt;
    private String model;
    private String firmwareRevision;
    private boolean connected;
    /**
     * Set independently of connected; nothing in this class ties the two flags together.
     */
    private boolean ready;

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    public void setFirmwareRevision(String firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
