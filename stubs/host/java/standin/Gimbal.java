// Stand-in for the gimbal (and the ZW-B01 remote): a BLE peripheral on Robolectric's Bluetooth
// shadows. It advertises, serves device information and the FEE9 service, answers command frames,
// the "$<" firmware update frames and the OTA stand-in's packets, and sends remote keys. Everything
// reaches the app on the main looper.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dorratec.camera.Crc16;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.UUID;

public class Gimbal {
    static final UUID FEE9 = UUID.fromString("0000FEE9-0000-1000-8000-00805F9B34FB");
    static final UUID WRITE = UUID.fromString("D44BC439-ABFD-45A2-B575-925416129600");
    static final UUID REPLY = UUID.fromString("D44BC439-ABFD-45A2-B575-925416129601");
    static final UUID KEYS = UUID.fromString("D44BC439-ABFD-45A2-B575-925416129610");
    static final UUID INFO = uuid16(0x180A);
    static final UUID CCC = uuid16(0x2902);
    static final int PRODUCT = 0x0500;
    static final int PACKET_SIZE = 128;
    static final int PACKET_COUNT = 16;

    public final BluetoothDevice device;
    final String address;
    final String name;
    final String model;
    final Handler main = new Handler(Looper.getMainLooper());

    public int rssi = -55;
    /** Working mode, register 295: 0 follow, 1 lock, 2 full, 3 rear. */
    public int mode;
    public int version = 104;
    /** Drops every reply, so the app has to resend. */
    public boolean silent;
    /** Entered by command 0xC107, left by the update's finish packet. */
    public boolean updating;
    /** {id, value} of each tracking command (0x1001, 0x1002) received. */
    public final List<int[]> tracking = new ArrayList<>();
    /** The BLE module image of the last verified OTA transfer. */
    public byte[] otaImage;

    // Firmware sections: section 1 holds block 1 of the served firmware, section 2 zeros.
    final byte[][] flash = new byte[2][PACKET_SIZE * PACKET_COUNT];
    final int[] length = {1000, 700};
    final BitSet received = new BitSet();
    byte[] ota;
    int otaCrc;

    BluetoothGatt gatt;
    BluetoothGattCallback app;
    BluetoothGattCharacteristic reply;
    BluetoothGattCharacteristic keys;

    public Gimbal(String address, String name, String model) {
        this.address = address;
        this.name = name;
        this.model = model;
        for (int i = 0; i < length[0]; i++) {
            flash[0][i] = (byte) (i * 7 + 1);
        }
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Each connectGatt the app makes for this address reaches the gimbal, which accepts it. Like a
        // phone, the link reports every GATT event later on the main looper, never inside the call.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            attach(g);
            main.post(() -> shadowOf(g).notifyConnection(address));
        });
    }

    static UUID uuid16(int id) {
        return UUID.fromString(String.format("%08X-0000-1000-8000-00805F9B34FB", id));
    }

    /** Sends one advertisement to every scan the app runs. */
    public void advertise() {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer ad = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
        ad.put(new byte[]{2, 1, 6, (byte) (text.length + 1), 8}).put(text);
        ad.put(new byte[]{5, (byte) 0xFF}).putShort((short) 0x0509).putShort((short) PRODUCT);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(ad.array()), rssi, SystemClock.elapsedRealtimeNanos());
        main.post(() -> {
            for (ScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        });
    }

    /** A remote key on the key characteristic: 0 release, 54 capture, 55/56 zoom, 71, 72. */
    public void sendKey(int key) {
        sendRemote(new byte[]{(byte) 0xC0, 0x20, 0, (byte) key});
    }

    public void sendRemote(byte[] data) {
        notify(keys, data);
    }

    /** The gimbal drops the link. */
    public void disconnect() {
        main.post(() -> {
            if (gatt != null) {
                shadowOf(gatt).notifyDisconnection(address);
            }
        });
    }

    public boolean isConnected() {
        return gatt != null;
    }

    /** The content of firmware section 1 or 2, as long as the last length packet set. */
    public byte[] section(int index) {
        return Arrays.copyOf(flash[index - 1], length[index - 1]);
    }

    /** Serves a new link: fresh services, and a look at each write before the app hears of it. */
    void attach(BluetoothGatt g) {
        gatt = g;
        app = shadowOf(g).getGattCallback();
        BluetoothGattService info = new BluetoothGattService(INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(readable(0x2A29, "Dorratec"));
        info.addCharacteristic(readable(0x2A24, model));
        info.addCharacteristic(readable(0x2A26, "V" + version / 100 + "." + version / 10 % 10 + version % 10));
        BluetoothGattService fee9 = new BluetoothGattService(FEE9, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        fee9.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        reply = notifying(REPLY);
        keys = notifying(KEYS);
        fee9.addCharacteristic(reply);
        fee9.addCharacteristic(keys);
        shadowOf(g).addDiscoverableService(info);
        shadowOf(g).addDiscoverableService(fee9);
        shadowOf(g).allowCharacteristicNotification(reply);
        shadowOf(g).allowCharacteristicNotification(keys);
        shadowOf(g).setRssi(rssi);
        BluetoothGattCallback to = app;
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                if (state == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                    gatt = null;
                }
                main.post(() -> to.onConnectionStateChange(g, status, state));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                main.post(() -> to.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                main.post(() -> to.onDescriptorWrite(g, descriptor, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
                main.post(() -> to.onCharacteristicRead(g, characteristic, value, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] data = characteristic.getValue().clone();
                main.post(() -> receive(data));
                main.post(() -> to.onCharacteristicWrite(g, characteristic, status));
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                main.post(() -> to.onReadRemoteRssi(g, rssi, status));
            }
        });
    }

    static BluetoothGattCharacteristic readable(int id, String value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid16(id), BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        return c;
    }

    static BluetoothGattCharacteristic notifying(UUID id) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** A notification, sent only while the app has it enabled. */
    void notify(BluetoothGattCharacteristic c, byte[] value) {
        main.post(() -> {
            if (gatt != null && Arrays.equals(c.getDescriptor(CCC).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                c.setValue(value);
                app.onCharacteristicChanged(gatt, c, value);
            }
        });
    }

    void answer(byte[] value) {
        if (!silent) {
            notify(reply, value);
        }
    }

    /** One write: command frames, update frames or OTA packets, told apart by the first byte. */
    void receive(byte[] b) {
        switch (b[0]) {
            case 0x06:
                for (int i = 0; i + 7 <= b.length; i += 7) {
                    if (Crc16.compute(Arrays.copyOfRange(b, i, i + 5)) == u16be(b, i + 5)) {
                        command(u16be(b, i + 1), u16be(b, i + 3));
                    }
                }
                break;
            case 0x24:
                for (int i = 0; updating && i + 6 <= b.length && b[i] == 0x24 && b[i + 1] == 0x3C; ) {
                    int n = u16(b, i + 2);
                    byte[] payload = Arrays.copyOfRange(b, i + 4, i + 4 + n);
                    if (i + 6 + n <= b.length && Crc16.compute(payload) == u16(b, i + 4 + n)) {
                        update(payload);
                    }
                    i += 6 + n;
                }
                break;
            default:
                ota(b);
        }
    }

    void command(int id, int value) {
        int data = id == 0x0127 ? mode : id == 0x0102 ? PRODUCT : id == 0x0104 ? version : value;
        if (id == 0x1001 || id == 0x1002) {
            tracking.add(new int[]{id, value});
        }
        if (id == 0xC107) {
            updating = true;
        }
        byte[] frame = {6, (byte) (id >> 8), (byte) id, (byte) (data >> 8), (byte) data, 0, 0};
        int crc = Crc16.compute(Arrays.copyOf(frame, 5));
        frame[5] = (byte) (crc >> 8);
        frame[6] = (byte) crc;
        answer(frame);
    }

    /** One "$<" payload: [index << 4 | type, 0, arguments...]; answered by a "$>" frame. */
    void update(byte[] p) {
        int index = (p[0] & 0xFF) >> 4;
        int s = index - 1;
        boolean known = s >= 0 && s < flash.length;
        byte[] r = new byte[(p[0] & 0x0F) == 1 ? 16 : 4];
        r[0] = p[0];
        switch (p[0] & 0x0F) {
            case 1: // section query
                if (!known) {
                    r[1] = 1;
                    break;
                }
                put16(r, 6, PACKET_SIZE);
                put16(r, 8, PACKET_COUNT);
                put16(r, 12, 0x0001);
                put16(r, 14, index);
                break;
            case 3: // length: answers the section's checksum and gets ready for that many bytes
                int n = u16(p, 2) | u16(p, 4) << 16;
                if (!known || n < 0 || n > flash[s].length) {
                    r[1] = 1;
                    break;
                }
                length[s] = n;
                received.clear();
                put16(r, 2, Crc16.compute(Arrays.copyOf(flash[s], n)));
                break;
            case 2: // data packet number u16 at 2, then the bytes
                int offset = u16(p, 2) * PACKET_SIZE;
                int count = p.length - 4;
                if (!known || offset + count > flash[s].length) {
                    r[1] = 1;
                    break;
                }
                System.arraycopy(p, 4, flash[s], offset, count);
                received.set(offset, offset + count);
                if (offset + count >= length[s] && received.cardinality() < length[s]) {
                    r[1] = 1;
                }
                break;
            case 6: // finish: the new firmware runs
                version = 105;
                updating = false;
                break;
        }
        byte[] frame = new byte[r.length + 6];
        frame[0] = 0x24;
        frame[1] = 0x3E;
        put16(frame, 2, r.length);
        System.arraycopy(r, 0, frame, 4, r.length);
        put16(frame, 4 + r.length, Crc16.compute(r));
        answer(frame);
    }

    /** The OTA stand-in's packets: meta, data (seq u16, 16-byte chunks), end. */
    void ota(byte[] b) {
        if (b[0] == 1 && b.length >= 7) {
            ota = new byte[u16(b, 1) | u16(b, 3) << 16];
            otaCrc = u16(b, 5);
            answer(new byte[]{(byte) 0x81, 0});
        } else if (b[0] == 2 && ota != null && b.length >= 3) {
            int offset = u16(b, 1) * 16;
            if (offset < ota.length) {
                System.arraycopy(b, 3, ota, offset, Math.min(b.length - 3, ota.length - offset));
            }
        } else if (b[0] == 3 && ota != null) {
            boolean ok = Crc16.compute(ota) == otaCrc;
            otaImage = ok ? ota : null;
            ota = null;
            answer(new byte[]{(byte) 0x83, (byte) (ok ? 0 : 1)});
        }
    }

    static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    static int u16be(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
    }

    static void put16(byte[] b, int i, int v) {
        b[i] = (byte) v;
        b[i + 1] = (byte) (v >> 8);
    }
}
