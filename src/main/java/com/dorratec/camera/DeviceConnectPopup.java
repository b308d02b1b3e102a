/*
 * Shows a popup list of nearby BLE devices and connects or disconnects the one tapped. The
 * constructor binds a SimpleAdapter to the devices list, fills it with the application's connected
 * devices and schedules a first scan that runs from 2 s to 12 s. A swipe refresh clears the list,
 * reloads those devices and scans for 10 s. Scan results from either the Lollipop scanner or the
 * legacy callback go through parseRecord and isTargetDevice, and addDevice adds the matches on the
 * UI thread. Dismissing the popup sends WINDOW_CONNECT to the given Handler.
 */
package com.dorratec.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@TargetApi(Build.VERSION_CODES.M)
public class DeviceConnectPopup extends PopupWindow {

    Activity activity;
    Handler handler;
    SwipeRefreshLayout refreshLayout;

    BluetoothAdapter bluetoothAdapter;
    BluetoothLeScanner leScanner;
    SimpleAdapter adapter;

    public MyApplication app;
    /**
     * Backing list of the SimpleAdapter, in which each map holds the four keys below. Here it is
     * changed only on the UI thread, and notifyDataSetChanged follows each change.
     */
    ArrayList<HashMap<String, Object>> devices = new ArrayList<>();
    /**
     * These keys are also the adapter's from-columns: strength holds a mipmap resource id, while
     * name, address and state hold strings.
     */
    private final String keyStrength = "ItemStrength";
    private final String keyName = "ItemName";
    private final String keyAddress = "ItemAddress";
    private final String keyState = "ItemState";

    public DeviceConnectPopup(Activity activity, Handler handler) {
        super(activity);

        this.activity = activity;
        this.handler = handler;
        app = (MyApplication) this.activity.getApplication();

        View v = View.inflate(activity, R.layout.window_connect, null);
        setContentView(v);
        setWidth(FrameLayout.LayoutParams.WRAP_CONTENT);
        setHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
        // A background drawable is set so that, together with outside-touchable and focusable,
        // taps outside the popup can dismiss it.
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);
        setFocusable(true);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh);
        ListView listView = (ListView) v.findViewById(R.id.ble_list);

        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager.getAdapter();

        // scanCallback exists only on Lollipop and later, and setScanning uses it only on that
        // branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            scanCallback = new ScanCallback() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    DeviceInfo deviceInfo = parseRecord(result.getScanRecord().getBytes());
                    String name = deviceInfo.getName();
                    // A device is listed when its advertised name matches or its manufacturer data
                    // gives company id 0x0509.
                    if (isTargetDevice(name) || deviceInfo.getCompanyId()==0x0509) {
                        addDevice(result.getDevice(), deviceInfo.getName(), result.getRssi());
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };
        }

        if (!bluetoothAdapter.isEnabled()) {
            // The call returns at once, so the scanner may still be unavailable when the first
            // scan is due.
            bluetoothAdapter.enable();
        }

        adapter = new SimpleAdapter(v.getContext(), devices, R.layout.list_connect_item,
                new String[]{keyStrength, keyName, keyAddress, keyState},
                new int[]{R.id.bluetooth_strength, R.id.bluetooth_name, R.id.bluetooth_addr, R.id.bluetooth_state});
        listView.setAdapter(adapter);

        // Scanning runs from 2 s to 12 s after construction without any swipe.
        scheduleAutoRefresh();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Scanning is stopped before the link is changed.
                setScanning(false);
                refreshLayout.setRefreshing(false);

                // A connected device is disconnected, the stored address is cleared and the popup
                // stays open. Otherwise the address is saved and the popup closes.
                if (app.isDeviceConnected((String) devices.get(position).get(keyAddress))) {
                    app.disconnectDevice((String) devices.get(position).get(keyAddress));
                    // The row stays in the list with an empty state.
                    devices.get(position).put(keyState, "");
                    adapter.notifyDataSetChanged();

                    SettingPrefs.putString(activity, "address", "");
                } else {
                    app.connectDevice((String) devices.get(position).get(keyAddress), 0x2710);
                    SettingPrefs.putString(activity, "address", (String) devices.get(position).get(keyAddress));
                    dismiss();
                }
            }
        });

        refreshLayout.setColorSchemeResources(R.color.orange);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (bluetoothAdapter.isEnabled()) {
                    // Ends this refresh's scan and spinner 10 s after the swipe.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setScanning(false);
                            refreshLayout.setRefreshing(false);
                        }
                    }, 10000L);

                    // The list is emptied and refilled from the application's connected devices
                    // before the new scan starts.
                    devices.clear();
                    adapter.notifyDataSetChanged();
                    loadConnectedDevices();

                    setScanning(true);
                } else {
                    // With Bluetooth off, the spinner stops and no scan starts.
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        // Connected devices appear first with the found state. addDevice later skips their
        // addresses because of its duplicate check.
        loadConnectedDevices();

        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // The receiver gets the WINDOW_CONNECT ordinal as the message's what field.
                handler.sendEmptyMessage(MessageType.WINDOW_CONNECT.ordinal());
            }
        });
    }

    /**
     * Work is posted to the UI thread because it changes the adapter's list. A device whose
     * address already equals any value in a row is skipped. RSSI picks the icon: −60 and above
     * gives strength4, −61 to −70 gives strength3, −71 to −80 gives strength2, and anything lower,
     * such as −85, gives strength1.
     */
    final void addDevice(final BluetoothDevice device, final String name, final int rssi) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (HashMap<String, Object> map : devices) {
                    if (map.containsValue(device.getAddress())) {
                        return;
                    }
                }

                HashMap<String, Object> item = new HashMap<>();
                if (rssi >= -60) {
                    item.put(keyStrength, R.mipmap.listview_strength4);
                } else if (rssi < -60 && rssi >= -70) {
                    item.put(keyStrength, R.mipmap.listview_strength3);
                } else if (rssi < -70 && rssi >= -80) {
                    item.put(keyStrength, R.mipmap.listview_strength2);
                } else {
                    item.put(keyStrength, R.mipmap.listview_strength1);
                }

                item.put(keyName, name);
                item.put(keyAddress, device.getAddress());
                item.put(keyState, "");

                devices.add(item);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Pre-Lollipop path, with the same parse and filter as the Lollipop callback.
     */
    private BluetoothAdapter.LeScanCallback legacyCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            DeviceInfo deviceInfo = parseRecord(scanRecord);
            String name = deviceInfo.getName();
            if (isTargetDevice(name) || deviceInfo.getCompanyId()==0x0509) {
                addDevice(device, deviceInfo.getName(), rssi);
            }
        }
    };

    /**
     * The first timer starts scanning at 2000 ms and the second stops it at 12000 ms, giving a 10
     * s scan.
     */
    private void scheduleAutoRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                setScanning(true);
            }
        }, 2000L);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
                setScanning(false);
            }
        }, 12000L);
    }

    /**
     * Adds each connected device without checking existing rows, so it is called only on an empty
     * or freshly cleared list. With no RSSI available, the icon is fixed at strength2.
     */
    final void loadConnectedDevices() {
        for (BluetoothDevice device : app.getConnectedDevices()) {
            HashMap<String, Object> item = new HashMap<>();
            item.put(keyStrength, R.mipmap.listview_strength2);
            item.put(keyName, device.getName());
            item.put(keyAddress, device.getAddress());
            item.put(keyState, activity.getString(R.string.ble_state_found));

            devices.add(item);
            adapter.notifyDataSetChanged();
        }
    }

    private void setScanning(boolean enable) {
        if (enable) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.startLeScan(legacyCallback);
            } else {
                // Fetched again for each scan: it is null while Bluetooth is still switching on.
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
                if (leScanner != null) {
                    ScanSettings settings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .build();

                    // With no filters, every advertiser is reported, and filtering happens in the
                    // callback; low-latency mode scans at the highest duty cycle.
                    leScanner.startScan(null, settings, scanCallback);
                }
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.stopLeScan(legacyCallback);
            } else {
                // Stops the scanner that was fetched on the last start. If it was null, no scan
                // was started.
                if (leScanner != null) {
                    leScanner.stopScan(scanCallback);
                }
            }
        }
    }

    private ScanCallback scanCallback;

    // Walks the advertising data structures: [length][type][data...], length counts type and data
    private DeviceInfo parseRecord(byte[] data) {
        int companyId = 0;
        String name = "";
        int productId = 0;

        int idx = 0;

        // Parsing ends at the array's end or at a zero length byte, which marks padding.
        while (idx < data.length && data[idx] != 0x00) {
            int length = data[idx] & 0xFF;
            // A structure fits only if its last byte, at idx+length, is inside the array. For
            // example, with 10 bytes and idx 7, a length of 3 reaches index 10, so parsing stops.
            if (idx + length >= data.length) {
                break;
            }
            int type = data[idx + 1] & 0xFF;

            switch (type) {
                // Type 0x08 carries a name as UTF-8 in the length−1 bytes after the type byte.
                case 0x08:
                    byte[] nameBytes = new byte[length - 1];
                    System.arraycopy(data, idx + 2, nameBytes, 0, nameBytes.length);
                    try {
                        name = new String(nameBytes, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;

                // Only a 5-byte structure is read: type, then two little-endian 16-bit values.
                // Bytes 09 05 give company id 0x0509.
                case 0xFF:
                    if (length == 5) {
                        companyId = (data[idx + 2] & 0xFF) + ((data[idx + 3] & 0xFF) << 8);
                        productId = (data[idx + 4] & 0xFF) + ((data[idx + 5] & 0xFF) << 8);
                    }
                    break;

                default:
                    break;
            }

            // Skips the length byte plus the length bytes it counts.
            idx += length + 1;
        }

        // A field that is not found stays at 0 or "".
        return new DeviceInfo(companyId, name, productId);
    }

    private boolean isTargetDevice(String name) {
        if (name != null) {
            // Case-sensitive substring test against five fixed names. A null name never matches.
            return name.contains("Rider-M") || name.contains("Crane") || name.contains("Shining") || name.contains("Smooth") || name.contains("ZW-B01");
        } else {
            return false;
        }
    }
}
