/*
 * MyApplication casts the IBinder it receives to this type and stores the instance from
 * getService() as its service.
 */
package com.dorratec.camera;

import android.os.Binder;

/**
 * Hands the bound BluetoothLeService to MyApplication.
 */
class BluetoothLeBinder extends Binder {
    final BluetoothLeService service;

    BluetoothLeBinder(BluetoothLeService service) {
        this.service = service;
    }

    BluetoothLeService getService() {
        return service;
    }
}
