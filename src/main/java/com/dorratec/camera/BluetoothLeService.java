/*
 * Runs as a bound Android service that keeps up to two BLE gimbal connections in the connections
 * list, with currentIndex choosing the one that the current-device getters, startOta and the bond
 * receiver use. Commands are framed into seven-byte packets with a CRC and held in commandQueue.
 * sendQueuedPackets writes the first one or two packets to the first ready connection, and each
 * packet stays queued until parseReceivedFrames matches a reply in the notification bytes
 * collected in receiveBuffer. In data mode parseUpdateFrames reads a longer, length-prefixed frame
 * format instead. Results reach the app as local broadcasts, and ServiceGattCallback and
 * BondStateReceiver read and change this state directly.
 */
package com.dorratec.camera;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.ota.core.OtaManager;
import com.ota.core.OtaResult;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Timer;

//BLE service that manages gimbal connections, command packets and OTA updates
public class BluetoothLeService extends Service {
    //BLE Connections
    ArrayList<BleConnection> connections = new ArrayList<>();
    //Current BleConnection's index
    int currentIndex = 0;
    private BluetoothAdapter bluetoothAdapter;
    private final IBinder binder = new BluetoothLeBinder(this);
    /**
     * Holds packets that are sent or waiting to be sent. Each is removed only when
     * parseReceivedFrames matches its reply, so the head is the packet that incoming replies are
     * checked against.
     */
    ArrayList<CommandPacket> commandQueue = new ArrayList<>();
    /**
     * Raw notification bytes not yet consumed by parseReceivedFrames or parseUpdateFrames. Both
     * parsers drop bytes from the front to find the next frame boundary.
     */
    ArrayList<Byte> receiveBuffer = new ArrayList<>();
    int pendingCount = 0;
    /**
     * Byte count of the last write from sendQueuedPackets (7 or 14). It is lowered by 7 for each
     * matched reply.
     */
    int pendingLength;
    boolean gattBusy = false;
    /**
     * While set, notifications go to otaManager instead of the frame parsers, and write results
     * are reported to it. startOta sets it; a disconnect or a failed write clears it.
     */
    boolean otaRunning = false;
    /**
     * Chooses parseUpdateFrames over parseReceivedFrames for incoming bytes. It also makes every
     * characteristic write broadcast a send-finished action.
     */
    boolean dataMode = false;
    OtaManager otaManager = new OtaManager();
    /**
     * Notification descriptors still to be written, shared by all connections. The head stays
     * until its write succeeds, so BondStateReceiver can write it again after bonding.
     */
    ArrayList<BluetoothGattDescriptor> descriptorQueue = new ArrayList<>();
    private Timer timer;
    private Timer rssiTimer;
    private Timer pollTimer;

    //Broadcast receiver for Bond State Changed events, writes the pending descriptor once bonded
    private BroadcastReceiver bondReceiver = new BondStateReceiver(this);

    //Handle all BLE Gatt Callbacks
    private final BluetoothGattCallback gattCallback = new ServiceGattCallback(this);

    @Override
    public void onCreate() {
        super.onCreate();

        //Init bluetooth adapter
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = manager.getAdapter();

        //Periodic tasks
        timer = new Timer();
        // Periods are in milliseconds, and each task first runs at once. Every Timer runs its task
        // on its own background thread, not on the main thread.
        timer.schedule(new BleKeepAliveTask(this), 0, 5);

        rssiTimer = new Timer();
        rssiTimer.schedule(new RssiPollTask(this), 0, 1000);

        pollTimer = new Timer();
        pollTimer.schedule(new PollTask(this), 0, 500);

        //Register bond receiver
        IntentFilter bondFilter = new IntentFilter();
        bondFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(bondReceiver, bondFilter);
    }

    //Use to disconnect a device
    public void disconnectDevice(String address) {
        if (connections.size() == 0) {
            return;
        } else {
            for (BleConnection connection : connections) {
                if (connection.getGatt().getDevice().getAddress().equals(address)) {
                    // Only asks the stack to disconnect. The entry leaves connections later, when
                    // ServiceGattCallback sees the disconnected state and closes the gatt.
                    connection.getGatt().disconnect();
                    return;
                }
            }
        }
    }

    /**
     * The list is emptied by the disconnect callbacks, not here.
     */
    public void disconnectAll() {
        for (BleConnection connection : connections) {
            connection.getGatt().disconnect();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //Un-Register receiver
        unregisterReceiver(bondReceiver);
        // Stops all three periodic tasks so they no longer fire after the service is destroyed.
        timer.cancel();
        rssiTimer.cancel();
        pollTimer.cancel();
    }

    public BluetoothLeService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder instance, created with the service.
        return binder;
    }

    /**
     * timeout is a delay in milliseconds. The new connection becomes current at once, before it is
     * verified.
     */
    public void connectDevice(final String address, int timeout) {
        //Only connect to two device;
        if (connections.size() >= 2) {
            return;
        }

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return;
        }

        // A second connect to an address already in the list is ignored, so one device does not
        // get two gatt entries.
        for (BleConnection connection : connections) {
            if (connection.getGatt().getDevice().getAddress().equals(address)) {
                return;
            }
        }

        BleConnection newConnection = new BleConnection();
        // autoConnect is false, so the stack tries a direct connection. All events for this
        // connection come to the shared gattCallback.
        newConnection.setGatt(device.connectGatt(BluetoothLeService.this, false, gattCallback));
        newConnection.setConnected(false);
        newConnection.setReady(false);
        connections.add(newConnection);
        // Example: with one device already in the list, the new one goes in at index 1 and
        // currentIndex becomes 1.
        currentIndex = connections.size() - 1;

        //Disconnect if the device is not connected within the timeout
        Handler connectHandler = new Handler();
        connectHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // isDeviceConnected checks the connected flag, which is set only after the
                // manufacturer name is verified. A device that links but fails or misses
                // verification in time is therefore disconnected too.
                if (!isDeviceConnected(address)) {
                    disconnectDevice(address);
                }
            }
        }, timeout);
    }

    /**
     * Looks up the public createBond method by name and calls it on the device. Lookup and call
     * exceptions go to the caller, which in ServiceGattCallback logs them.
     */
    void createBond(BluetoothDevice device) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method method = BluetoothDevice.class.getMethod("createBond");
        method.invoke(device);
    }

    /**
     * True only for an entry with this address whose connected flag is set. A linked but
     * unverified device counts as not connected.
     */
    public boolean isDeviceConnected(String address) {
        if (connections.size() == 0) {
            return false;
        }

        for (BleConnection connection : connections) {
            if (connection.getGatt().getDevice().getAddress().equals(address) && connection.isConnected()) {
                return true;
            }
        }

        return false;
    }

    public boolean isCurrentConnected() {
        if (connections.size() == 0) {
            return false;
        }

        // Assumes currentIndex is inside the list. The disconnect handler lowers it when entries
        // are removed.
        return connections.get(currentIndex).isConnected();
    }

    /**
     * Returns a new list holding verified devices only, in connection order.
     */
    public ArrayList<BluetoothDevice> getConnectedDevices() {
        ArrayList<BluetoothDevice> result = new ArrayList<>();
        for (BleConnection connection : connections) {
            if (connection.isConnected()) {
                result.add(connection.getGatt().getDevice());
            }
        }

        return result;
    }


    /**
     * Starts the read chain. Each result comes to onCharacteristicRead, which issues the next
     * read: model, then firmware revision.
     */
    void readVerifyCharacteristic(BluetoothGatt gatt) {
        gatt.readCharacteristic(gatt.getService(BleUuids.DEVICE_INFO_SERVICE_UUID).getCharacteristic(BleUuids.MANUFACTURER_NAME_UUID));
    }

    void readModelCharacteristic(BluetoothGatt gatt) {
        gatt.readCharacteristic(gatt.getService(BleUuids.DEVICE_INFO_SERVICE_UUID).getCharacteristic(BleUuids.MODEL_NUMBER_UUID));
    }

    void readFirmwareRevisionCharacteristic(BluetoothGatt gatt) {
        gatt.readCharacteristic(gatt.getService(BleUuids.DEVICE_INFO_SERVICE_UUID).getCharacteristic(BleUuids.FIRMWARE_REVISION_UUID));
    }

    /**
     * Stores the model label, which getCurrentModel reads back. An unlisted
     * type leaves the earlier label, the model string read from the device, in place.
     */
    private void handleProductType(BluetoothGatt gatt, int type) {
        for (BleConnection connection : connections) {
            if (connection.getGatt().equals(gatt)) {
                switch (type) {
                    case 0x0220:
                        connection.setModel("Smooth");
                        break;
                    case 0x0400:
                        connection.setModel("Rider-M");
                        break;
                    case 0x0500:
                        connection.setModel("Crane");
                        break;
                    case 0x1000:
                        connection.setModel("Shining");
                        break;
                }
                // Leaves the loop after the first connection that owns this gatt, whether or not
                // the type was one of the listed codes.
                break;
            }
        }
    }

    /**
     * Null when there is no connection. Otherwise returns the current entry's label, which
     * handleProductType may have replaced.
     */
    public String getCurrentModel() {
        if (connections.size() == 0) {
            return null;
        } else {
            return connections.get(currentIndex).getModel();
        }
    }

    /**
     * Overwrites the current connection's stored revision. With no connection the value is
     * dropped.
     */
    public void setCurrentFirmwareRevision(String firmwareRevision) {
        if (connections.size() != 0) {
            connections.get(currentIndex).setFirmwareRevision(firmwareRevision);
        }
    }

    /**
     * Returns the firmware revision string that onCharacteristicRead stores.
     */
    public String getCurrentFirmwareRevision() {
        if (connections.size() == 0) {
            return null;
        } else {
            return connections.get(currentIndex).getFirmwareRevision();
        }
    }

    /**
     * Reports the ready flag, which ServiceGattCallback sets after the model read unless the model
     * is the one excluded string. Only ready connections take writes from writeToDevice.
     */
    public boolean isCurrentServiceFound() {
        if (connections.size() == 0) {
            return false;
        }

        return connections.get(currentIndex).isReady();
    }

    public void setDataMode(boolean flag) {
        this.dataMode = flag;
    }

    public boolean isDataMode() {
        return dataMode;
    }

    /**
     * Hands the current connection's gatt to otaManager and needs at least one connection, since
     * it reads connections.get(currentIndex). On success, otaRunning routes later notifications
     * and write results to otaManager. On failure, the result is turned into text and broadcast,
     * and the flag stays unchanged.
     */
    public boolean startOta(String path) {
        BleGattCallback gattCallback = new BleGattCallback(this);
        gattCallback.setGatt(connections.get(currentIndex).getGatt());
        OtaResult result = otaManager.start(path, gattCallback);
        if (OtaResult.OTA_RESULT_SUCCESS == result) {
            otaRunning = true;
            return true;
        } else {
            String log = describeOtaResult(result);
            broadcastStringExtra("com.dorratec.gimbal.ACTION_OTA_ERR", log);
            return false;
        }
    }

    /**
     * Builds the packet from the ids and payload through CommandPacket. Enqueueing does not send;
     * sendQueuedPackets does.
     */
    public void enqueueCommand(int destId, int cmdId, int payload) {
        commandQueue.add(new CommandPacket(destId, cmdId, payload));
    }

    /**
     * Frames the first four bytes of payload as [6, p0, p1, p2, p3, crcHigh, crcLow], with the CRC
     * covering the first five bytes. Example: payload 10 01 00 05 gives 06 10 01 00 05 followed by
     * the two CRC bytes, high byte first. payload needs at least four bytes; extra bytes are
     * ignored.
     */
    private void enqueuePacket(byte[] payload) {
        byte[] crcData = new byte[5];
        byte[] packet = new byte[7];

        crcData[0] = 6;
        packet[0] = 6;

        crcData[1] = payload[0];
        packet[1] = payload[0];

        crcData[2] = payload[1];
        packet[2] = payload[1];

        crcData[3] = payload[2];
        packet[3] = payload[2];

        crcData[4] = payload[3];
        packet[4] = payload[3];

        int crc16 = Crc16.compute(crcData);
        packet[5] = (byte) (crc16 >> 8);
        packet[6] = (byte) crc16;

        commandQueue.add(new CommandPacket(packet));
    }

    /**
     * Sends without removing anything, so the head packets stay queued until their replies arrive.
     * Two or more queued packets go out together as one 14-byte write; one packet goes out as a
     * 7-byte write. On an empty queue get(0) throws, so callers must check first.
     */
    final void sendQueuedPackets() {
        int size = commandQueue.size();
        byte[] data;
        if (size >= 2) {
            data = new byte[14];
            System.arraycopy(commandQueue.get(0).getBytes(), 0, data, 0, 7);
            System.arraycopy(commandQueue.get(1).getBytes(), 0, data, 7, 7);
        } else {
            data = new byte[7];
            System.arraycopy(commandQueue.get(0).getBytes(), 0, data, 0, 7);
        }
        pendingLength = data.length;
        writeToDevice(data);
    }

    /**
     * dispatchPacket uses this to drop 0x1001/0x1002 packets once more than two are waiting.
     */
    public boolean isCommandQueueShort() {
        return commandQueue.size() <= 2;
    }

    /**
     * Writes only to the first ready connection in list order, not necessarily the current one.
     * With no ready connection nothing is sent and nothing reports it.
     */
    public void writeToDevice(byte[] data) {
        for (BleConnection connection : connections) {
            if (connection.isReady()) {
                // setValue must come before writeCharacteristic, which sends whatever value the
                // characteristic holds at that moment.
                connection.getGatt().getService(BleUuids.FEE9_SERVICE_UUID).getCharacteristic(BleUuids.SERVICE_UUID).setValue(data);
                connection.getGatt().writeCharacteristic(connection.getGatt().getService(BleUuids.FEE9_SERVICE_UUID).getCharacteristic(BleUuids.SERVICE_UUID));
                break;
            }
        }
    }

    /**
     * Called by the disconnect handler when a ready connection goes away, so queued packets do not
     * wait for replies that cannot arrive.
     */
    public void clearCommandQueue() {
        commandQueue.clear();
    }

    /**
     * Matches replies against the head queued packet. A reply is 7 bytes: a type byte, the command
     * id as two big-endian bytes, two data bytes, and a big-endian CRC over the first five.
     */
    void parseReceivedFrames(BluetoothGatt gatt) {
        if (commandQueue.size() == 0) {
            // With nothing outstanding no reply can match, so any buffered bytes are dropped
            // rather than kept.
            receiveBuffer.clear();
        }

        while (receiveBuffer.size() >= 7 && commandQueue.size() > 0) {
            int b1 = receiveBuffer.get(1) & 255;
            int b2 = receiveBuffer.get(2) & 255;
            int cmdId = (b1 << 8) | b2;
            if (receiveBuffer.get(0) == commandQueue.get(0).getType() && cmdId == commandQueue.get(0).getCommandId()) {
                int crc1 = receiveBuffer.get(5) & 255;
                int crc2 = receiveBuffer.get(6) & 255;
                int crc16 = (crc1 << 8) | crc2;
                byte[] data = new byte[5];
                for (int i = 0; i < 5; i++) {
                    data[i] = receiveBuffer.get(i);
                }

                if (crc16 == Crc16.compute(data)) {
                    for (int i = 0; i < 7; i++) {
                        receiveBuffer.remove(0);
                    }
                    commandQueue.remove(0);
                    pendingLength -= 7;

                    // Command id 0x0102 carries a product type in bytes 3-4, which is consumed
                    // here and not broadcast. Example: 06 01 02 04 00 plus a valid CRC, with the
                    // head packet reporting type 6 and id 0x0102, gives value 0x0400 for
                    // handleProductType.
                    if (1 == data[1] && 2 == data[2]) {
                        int value = ((data[3] & 255) << 8) | (data[4] & 255);
                        handleProductType(gatt, value);
                        continue;
                    }

                    // Broadcasts the five bytes before the CRC; the CRC itself is left out.
                    broadcastBytesExtra("com.dorratec.gimbal.ACTION_GATT_RECEIVE", data);
                } else {
                    // On a bad CRC, drops one byte and tries again from the next offset; the head
                    // packet stays queued.
                    receiveBuffer.remove(0);
                }
            } else {
                // On a wrong type or id, shifts by one byte to look for a frame boundary.
                receiveBuffer.remove(0);
            }
        }
    }

    /**
     * Parses frames made of two fixed header bytes, a little-endian 16-bit length, that many
     * payload bytes, and a little-endian CRC over the payload, so a frame is length + 6 bytes
     * long.
     */
    final void parseUpdateFrames() {
        while (receiveBuffer.size() >= 8) {
            if (receiveBuffer.get(0) != 36 || receiveBuffer.get(1) != 62) {
                receiveBuffer.remove(0);
                continue;
            }
            //Length of the frame at the head of the buffer
            int low = receiveBuffer.get(2) & 0x00ff;
            // The mask removes the sign bits the byte gets when it is promoted to int.
            int high = (receiveBuffer.get(3) << 8) & 0xff00;
            int length = low | high;

            // If the whole frame is not yet buffered, keeps the buffer and waits for more bytes.
            // Example: length bytes 03 00 give length 3 and a 9-byte frame, so a buffer of 8
            // waits.
            if (length > receiveBuffer.size() - 6) {
                break;
            }
            byte[] array = new byte[length];
            for (int i = 0; i < array.length; i++) {
                array[i] = receiveBuffer.get(i + 4);
            }

            int crcLow = receiveBuffer.get(length + 4) & 0x00ff;
            int crcHigh = (receiveBuffer.get(length + 5) << 8) & 0xff00;
            int crc16 = crcLow | crcHigh;

            // On a CRC match the whole frame is consumed and only the payload is broadcast. On a
            // mismatch one byte is dropped to resynchronize.
            if (crc16 == Crc16.compute(array)) {
                for (int i = 0; i < length + 6; i++) {
                    receiveBuffer.remove(0);
                }
                broadcastBytesExtra("com.dorratec.gimbal.ACTION_GATT_RECEIVE_UPDATE", array);
            } else {
                receiveBuffer.remove(0);
            }
        }
    }

    /**
     * Reads data in 4-byte groups, keyed by their first two bytes read big-endian; a short
     * trailing group is ignored, and so is any group with an unlisted id. cmd is reused, which
     * works because enqueuePacket copies its bytes into new arrays. Example: 10 01 00 05 c1 20 00
     * 01 queues two packets if the queue holds at most two; otherwise it queues only the second.
     */
    void dispatchPacket(byte[] data) {
        byte[] cmd = new byte[4];
        for (int i = 0; i + 4 <= data.length; i += 4) {
            switch ((data[i] & 0xff) << 8 | (data[i + 1] & 0xff)) {
                case 0x1001:
                case 0x1002:
                    if (isCommandQueueShort()) {
                        System.arraycopy(data, i, cmd, 0, 4);
                        enqueuePacket(cmd);
                    }
                    break;
                case 0xc120:
                case 0xc121:
                    System.arraycopy(data, i, cmd, 0, 4);
                    enqueuePacket(cmd);
                    break;
            }
        }
    }

    /**
     * Maps each listed result to a message for ACTION_OTA_ERR. Any other value gives a generic
     * message.
     */
    private String describeOtaResult(OtaResult result) {
        String value;
        switch (result) {
            case OTA_RESULT_SUCCESS:
                value = "SUCCESS";
                break;
            case OTA_RESULT_PKT_CHECKSUM_ERROR:
                value = "Transmission is failed,firmware checksum error";
                break;
            case OTA_RESULT_PKT_LEN_ERROR:
                value = "Transmission is failed,packet length error";
                break;
            case OTA_RESULT_DEVICE_NOT_SUPPORT_OTA:
                value = "The OTA function is disabled by the server";
                break;
            case OTA_RESULT_FW_SIZE_ERROR:
                value = "Transmission is failed,firmware file size error";
                break;
            case OTA_RESULT_FW_VERIFY_ERROR:
                value = "Transmission is failed,verify failed";
                break;
            case OTA_RESULT_OPEN_FIRMWAREFILE_ERROR:
                value = "Open firmware file failed";
                break;
            case OTA_RESULT_META_RESPONSE_TIMEOUT:
                value = "Wait meta packet response timeout";
                break;
            case OTA_RESULT_DATA_RESPONSE_TIMEOUT:
                value = "Wait data packet response timeout";
                break;
            case OTA_RESULT_SEND_META_ERROR:
                value = "Send meta data error";
                break;
            case OTA_RESULT_RECEIVED_INVALID_PACKET:
                value = "Transmission is failed,received invalid packet";
                break;
            default:
                value = "Unknown error";
                break;
        }

        return value;
    }

    /**
     * The extra is stored under the action string itself, so receivers read it with the action
     * name as key. LocalBroadcastManager delivers only inside this app's process.
     */
    void broadcastStringExtra(String action, String extra) {
        final Intent intent = new Intent(action);
        intent.putExtra(action, extra);
        LocalBroadcastManager.getInstance(BluetoothLeService.this).sendBroadcast(intent);
    }

    void broadcastBytesExtra(String action, byte[] extra) {
        final Intent intent = new Intent(action);
        intent.putExtra(action, extra);
        LocalBroadcastManager.getInstance(BluetoothLeService.this).sendBroadcast(intent);
    }

    final void broadcastIntExtra(String action, int extra) {
        final Intent intent = new Intent(action);
        intent.putExtra(action, extra);
        LocalBroadcastManager.getInstance(BluetoothLeService.this).sendBroadcast(intent);
    }

    final void broadcastAction(String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(BluetoothLeService.this).sendBroadcast(intent);
    }
}
