// Stand-in for the vendor BLE OTA SDK's GATT handler: holds the link that OtaManager writes to.
package com.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class GattHandler {
    static final UUID SERVICE = UUID.fromString("0000FEE9-0000-1000-8000-00805F9B34FB");
    static final UUID WRITE = UUID.fromString("D44BC439-ABFD-45A2-B575-925416129600");

    private BluetoothGatt gatt;

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    /**
     * True when the link offers the characteristic the firmware is written to.
     */
    public boolean handleGatt(BluetoothGatt gatt) {
        BluetoothGattService service = gatt == null ? null : gatt.getService(SERVICE);
        return service != null && service.getCharacteristic(WRITE) != null;
    }

    /**
     * Writes one packet; false when the link can't take it.
     */
    public boolean write(byte[] data) {
        if (!handleGatt(gatt)) {
            return false;
        }
        BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE).getCharacteristic(WRITE);
        characteristic.setValue(data);
        return gatt.writeCharacteristic(characteristic);
    }
}
