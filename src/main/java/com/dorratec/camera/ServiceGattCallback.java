/*
 * Receives GATT events for every connection of BluetoothLeService and moves each device through
 * setup. The steps are: connect, discover services, enable notifications one descriptor at a time
 * (starting a bond when a write fails), then read the manufacturer name, model and firmware
 * revision, each read issued from the previous result. Notifications are routed to cross-device
 * forwarding, the OTA manager or the frame parsers, and write and RSSI results become broadcasts.
 * On disconnect it stops OTA, closes the gatt and removes the connection, keeping currentIndex on
 * a remaining entry.
 */
package com.dorratec.camera;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.List;

//Handle all BLE Gatt Callbacks
class ServiceGattCallback extends BluetoothGattCallback {
    final BluetoothLeService service;

    ServiceGattCallback(BluetoothLeService service) {
        this.service = service;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                // Discovery must finish before notifications can be set up, and its result arrives
                // in onServicesDiscovered. The broadcast carries the device name, which may be
                // null.
                gatt.discoverServices();
                service.broadcastStringExtra("com.dorratec.gimbal.ACTION_GATT_CONNECTED", gatt.getDevice().getName());
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                if (service.otaRunning) {
                    service.otaRunning = false;
                    service.otaManager.stop();
                }

                service.broadcastStringExtra("com.dorratec.gimbal.ACTION_GATT_DISCONNECTED", gatt.getDevice().getAddress());
                for (int i = 0; i < service.connections.size(); i++) {
                    BleConnection connection = service.connections.get(i);
                    if (connection.getGatt().equals(gatt)) {
                        // close releases the gatt, and the entry is removed below. A later connect
                        // to the same address builds a new entry.
                        gatt.close();
                        // Only a ready connection takes writes, so only its loss leaves queued
                        // packets without a sender and clears the queue.
                        if (connection.isReady()) {
                            service.clearCommandQueue();
                        }
                        // Removing while iterating works here because the loop breaks right after.
                        service.connections.remove(connection);
                        // Example: connections [A, B] with currentIndex 1. If A (index 0) drops, B
                        // shifts to index 0 and currentIndex becomes 0. If currentIndex was 0, it
                        // stays 0 and points at whatever entry moves into slot 0.
                        if (i <= service.currentIndex) {
                            if (service.currentIndex != 0) {
                                service.currentIndex -= 1;
                            }
                        }
                        break;
                    }
                }
                break;
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        List<BluetoothGattService> gattServices = gatt.getServices();
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                //If find has notify permission characteristic
                if (characteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                    gatt.setCharacteristicNotification(characteristic, true);
                    //Write notify descriptor
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // Descriptors are queued because a gatt accepts one operation at a time.
                    // onDescriptorWrite writes the rest one by one.
                    service.descriptorQueue.add(descriptor);
                }
            }
        }

        if (service.descriptorQueue.size() > 0) {
            gatt.writeDescriptor(service.descriptorQueue.get(0));
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

        // On failure the descriptor stays at the head of the queue. If the device has no bond,
        // bonding starts and BondStateReceiver writes the descriptor again once bonded; a failure
        // on a device already bonding or bonded starts nothing.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            //Create bond
            if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
                try {
                    service.createBond(gatt.getDevice());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            service.descriptorQueue.remove(0);
            //If queue not empty, write the next descriptor
            if (service.descriptorQueue.size() > 0) {
                gatt.writeDescriptor(service.descriptorQueue.get(0));
            } else {
                // All notifications are on, so identity checks begin with the manufacturer name.
                service.readVerifyCharacteristic(gatt);
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        // Each other ready connection causes one dispatchPacket call, which turns the bytes into
        // command packets. If the sender itself is ready, its bytes are also broadcast raw.
        if (characteristic.getUuid().equals(BleUuids.CHARACTERISTIC_UUID)) {
            for (BleConnection connection : service.connections) {
                if (!connection.getGatt().equals(gatt) && connection.isReady()) {
                    service.dispatchPacket(characteristic.getValue());
                } else if (connection.getGatt().equals(gatt) && connection.isReady()) {
                    service.broadcastBytesExtra("com.dorratec.gimbal.ACTION_GATT_RECEIVE_BT", characteristic.getValue());
                }
            }
        } else if (service.otaRunning) {
            service.otaManager.onDataReceived(characteristic.getValue());
        } else {
            // Bytes pile up in receiveBuffer because a frame can span several notifications, and
            // the parsers consume whole frames only.
            for (byte value : characteristic.getValue()) {
                service.receiveBuffer.add(value);
            }

            if (!service.dataMode) {
                service.parseReceivedFrames(gatt);
            } else {
                service.parseUpdateFrames();
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        // status is not checked, and getStringValue(0) reads the whole value as a string. A device
        // whose name differs gets no further reads and keeps connected false, so the connect
        // timeout disconnects it.
        if (characteristic.getUuid().equals(BleUuids.MANUFACTURER_NAME_UUID) && characteristic.getStringValue(0).equals("Dorratec")) {
            service.broadcastStringExtra("com.dorratec.gimbal.ACTION_GATT_SERVICE_FOUND", gatt.getDevice().getName());
            for (BleConnection connection : service.connections) {
                if (connection.getGatt().equals(gatt)) {
                    connection.setConnected(true);
                    break;
                }
            }

            service.readModelCharacteristic(gatt);
        } else if (characteristic.getUuid().equals(BleUuids.MODEL_NUMBER_UUID)) {
            for (BleConnection connection : service.connections) {
                if (connection.getGatt().equals(gatt)) {
                    connection.setModel(characteristic.getStringValue(0));
                    // One model string is kept out of ready: it is stored, but the connection gets
                    // no writes and no queued command (1, 2, 0).
                    if (!"ZW-B01".equals(characteristic.getStringValue(0))) {
                        connection.setReady(true);
                        service.enqueueCommand(1, 2, 0);
                    }
                    break;
                }
            }

            // With two connections, equal ready flags mean both are ready or both are not, and
            // then the device just read is disconnected. Example: A ready and B the excluded model
            // keeps both; two normal models drop the second one read.
            if (service.connections.size() == 2) {
                if (service.connections.get(0).isReady() == service.connections.get(1).isReady()) {
                    gatt.disconnect();
                }
            }

            // The firmware read is still requested even if a disconnect was issued above.
            service.readFirmwareRevisionCharacteristic(gatt);
        } else if (characteristic.getUuid().equals(BleUuids.FIRMWARE_REVISION_UUID)) {
            for (BleConnection connection : service.connections) {
                if (connection.getGatt().equals(gatt)) {
                    connection.setFirmwareRevision(characteristic.getStringValue(0));
                    break;
                }
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // A failed write ends OTA and reports the status code. A successful one is reported to
        // otaManager.
        if (service.otaRunning) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                service.otaRunning = false;
                String log = "Gatt write fail,errCode:" + status;
                service.broadcastStringExtra("com.dorratec.gimbal.ACTION_OTA_ERR", log);
            } else {
                service.otaManager.onWriteComplete();
            }
        }

        // Sent after every write in data mode, whatever its status.
        if (service.dataMode) {
            service.broadcastAction("com.dorratec.gimbal.ACTION_GATT_SEND_FINISH");
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        // RSSI is broadcast without the device, so with two connections receivers cannot tell the
        // readings apart.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            service.broadcastIntExtra("com.dorratec.gimbal.ACTION_GATT_RSSI", rssi);
        }
    }
}
