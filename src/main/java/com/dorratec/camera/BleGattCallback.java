/*
 * Subclasses GattHandler and keeps a reference to the service; handleGatt defers entirely to the
 * base class.
 */
package com.dorratec.camera;

import android.bluetooth.BluetoothGatt;

import com.ble.gatt.GattHandler;

class BleGattCallback extends GattHandler {
    final BluetoothLeService service;

    BleGattCallback(BluetoothLeService service) {
        this.service = service;
    }

    @Override
    public boolean handleGatt(BluetoothGatt gatt) {
        return super.handleGatt(gatt);
    }
}
