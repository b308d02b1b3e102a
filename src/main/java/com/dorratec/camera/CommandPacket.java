package com.dorratec.camera;

public class CommandPacket {

    private byte[] data = new byte[7];

    /**
     * Builds 5 payload bytes followed by a big-endian CRC16 of them, 7 bytes in all. destId is OR'd
     * into cmdId's high byte, so the two must not share bits.
     */
    public CommandPacket(int destId, int cmdId, int value) {
        byte[] p = new byte[5];
        p[0] = 0x06;
        p[1] = (byte) ((cmdId >> 8) | destId);
        p[2] = (byte) cmdId;
        p[3] = (byte) (value >> 8);
        p[4] = (byte) value;

        int crc = Crc16.compute(p);
        data[0] = p[0];
        data[1] = p[1];
        data[2] = p[2];
        data[3] = p[3];
        data[4] = p[4];
        data[5] = (byte) (crc >> 8);
        data[6] = (byte) crc;
    }

    /**
     * Keeps the caller's array as is; getBytes returns that same array.
     */
    public CommandPacket(byte[] data) {
        this.data = data;
    }

    public int getType() {
        return data[0] & 0xFF;
    }

    /**
     * Reads bytes 1–2 as big-endian; for built packets this is destId OR'd with cmdId.
     */
    public int getCommandId() {
        return ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
    }

    public byte[] getBytes() {
        return data;
    }
}
