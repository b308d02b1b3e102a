/*
 * Owns the binding to BluetoothLeService for the process: onCreate binds it, the connection
 * callback stores the instance, and the gimbal methods pass straight to it. A connection requested
 * before the binding completes is parked and made once the service arrives. Only connectDevice,
 * isConnected and startOta allow for a missing service. The other methods dereference it and need
 * the binding to be done.
 */
package com.dorratec.camera;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.List;

/**
 * Binds BluetoothLeService at start and hands the screens' gimbal calls on to it.
 */
public class MyApplication extends Application {

    /**
     * Null until onServiceConnected, and null again after onServiceDisconnected.
     */
    BluetoothLeService service;
    /** A connection asked for before the service was bound; made once it is. */
    private String pendingAddress;
    private int pendingTimeout;
    /** Set while a firmware transfer runs, until data mode is switched off. */
    private boolean transferring = false;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((BluetoothLeBinder) binder).getService();
            // Only the latest request is kept: with two calls before binding, only the second
            // address is connected.
            if (pendingAddress != null) {
                service.connectDevice(pendingAddress, pendingTimeout);
                // Cleared so that a later reconnection of the service does not make the connection
                // again.
                pendingAddress = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, BluetoothLeService.class), connection, BIND_AUTO_CREATE);
    }

    public void disconnect() {
        service.disconnectAll();
    }

    public void connectDevice(String address, int timeout) {
        if (service == null) {
            pendingAddress = address;
            pendingTimeout = timeout;
        } else {
            service.connectDevice(address, timeout);
        }
    }

    public boolean isConnected() {
        return service != null && service.isCurrentConnected();
    }

    /** Face tracking commands go out only while the current gimbal is ready. */
    public boolean isTrackingEnabled() {
        // This is the same test as isBluetoothReady: both read isCurrentServiceFound.
        return service.isCurrentServiceFound();
    }

    public void sendCommand(int destId, int cmdId, int value) {
        service.enqueueCommand(destId, cmdId, value);
    }

    /** True when that address is connected already. */
    public boolean isDeviceConnected(String address) {
        return service.isDeviceConnected(address);
    }

    /** Drops the connection to that address. */
    public void disconnectDevice(String address) {
        service.disconnectDevice(address);
    }

    public List<BluetoothDevice> getConnectedDevices() {
        return service.getConnectedDevices();
    }

    public String getDeviceName() {
        return service.getCurrentModel();
    }

    public boolean isBluetoothReady() {
        return service.isCurrentServiceFound();
    }

    public void setDataMode(boolean enabled) {
        service.setDataMode(enabled);
        // Switching data mode on leaves transferring as it was; only switching it off clears the
        // flag.
        if (!enabled) {
            transferring = false;
        }
    }

    public boolean isDataMode() {
        return service.isDataMode();
    }

    public void writeBytes(byte[] data) {
        service.writeToDevice(data);
    }

    public void startTransfer() {
        // Only sets the flag; the bytes go out through writeBytes.
        transferring = true;
    }

    public boolean isTransferring() {
        return transferring;
    }

    /** Starts the BLE module update of the current gimbal; false when it could not start. */
    public boolean startOta(String path) {
        // isConnected is checked first, so a missing or unconnected service returns false without
        // calling startOta.
        return isConnected() && service.startOta(path);
    }
}
