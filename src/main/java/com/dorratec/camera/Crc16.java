/*
 * Folds each byte into a 16-bit register, low bit first; BleFrameTest checks that "123456789"
 * gives 0x4B37.
 */
package com.dorratec.camera;

/**
 * CRC-16 (reflected polynomial 0xA001, initial value 0xFFFF) of command frames, update frames and
 * firmware files.
 */
public final class Crc16 {

    private Crc16() {
    }

    public static int compute(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        // The result always lies within 0..0xFFFF; an empty array gives 0xFFFF.
        return crc;
    }
}
