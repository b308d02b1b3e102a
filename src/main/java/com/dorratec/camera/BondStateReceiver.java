/*
 * Resumes notification setup after pairing: once a bond completes, it writes the head of the
 * service's descriptor queue again through the current connection's gatt.
 */
package com.dorratec.camera;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//Bond State Changed Receiver
class BondStateReceiver extends BroadcastReceiver {
    final BluetoothLeService service;

    BondStateReceiver(BluetoothLeService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                int newState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);

                //Write the pending descriptor
                if (newState != BluetoothDevice.BOND_BONDED || service.connections.size() <= service.currentIndex) {
                    break;
                }

                // Reacts to a bond change of any device and uses the current connection, not the
                // intent's device. descriptorQueue must be non-empty here.
                service.connections.get(service.currentIndex).getGatt().writeDescriptor(service.descriptorQueue.get(0));
                break;
            default:
                break;
        }
    }
}
