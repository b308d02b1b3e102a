package com.dorratec.camera;

import android.bluetooth.BluetoothGatt;

/**
 * Plain holder for one link's state. The connected and ready flags are set independently, and
 * nothing here keeps them consistent.
 */
public class BleConnection {
    private BluetoothGatt gatt;
    private String address;
    private String name;
    private boolean connected;
    private boolean ready;

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setGatt(BluetoothGatt mBluetoothGatt) {
        this.gatt = mBluetoothGatt;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
