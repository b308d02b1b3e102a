/*
 * Holds UUID constants for BLE access: a custom service and characteristic pair, the Device
 * Information service with its manufacturer, model and firmware characteristics, and a FEE9
 * service, along with a table of axis direction vectors.
 */
package com.dorratec.camera;

import java.util.UUID;

public class BleUuids {

    public final static UUID SERVICE_UUID = UUID.fromString("D44BC439-ABFD-45A2-B575-925416129600");
    public final static UUID CHARACTERISTIC_UUID = UUID.fromString("D44BC439-ABFD-45A2-B575-925416129610");

    // GATT Services
    // DEVICE INFO : org.bluetooth.service.device_information
    public static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    // GATT Characteristics
    // DEVICE INFO : org.bluetooth.characteristic.manufacturer_name_string
    public static final UUID MANUFACTURER_NAME_UUID = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");
    // DEVICE INFO : org.bluetooth.characteristic.model_number_string
    public static final UUID MODEL_NUMBER_UUID = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
    // DEVICE INFO : org.bluetooth.characteristic.firmware_revision_string
    public static final UUID FIRMWARE_REVISION_UUID = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");

    /**
     * Six unit vectors in the order +x, −x, +y, −y, +z, −z, so rows 2k and 2k+1 point in opposite
     * directions along axis k.
     */
    public static final float[][] AXIS_DIRECTIONS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1},
    };


    /**
     * The 16-bit value FEE9 is placed on the same base UUID as the Device Information entries
     * above.
     */
    public static final UUID FEE9_SERVICE_UUID = UUID.fromString("0000FEE9-0000-1000-8000-00805F9B34FB");
}
