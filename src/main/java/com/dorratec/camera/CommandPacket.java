package com.dorratec.camera;

public class CommandPacket {

    private byte[] data = new byte[7];

    /**
     * Builds 5 payload bytes followed by a big-endian CRC16 of them, 7 bytes in all. cmd is OR'd
     * into pos's high byte, so the two must not share bits.
     */
    public CommandPacket(int cmd, int pos, int speed) {
        byte[] p = new byte[5];
        p[0] = 0x06;
        p[1] = (byte) ((pos >> 8) | cmd);
        p[2] = (byte) pos;
        p[3] = (byte) (speed >> 8);
        p[4] = (byte) speed;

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
     * Reads bytes 1–2 as big-endian; for built packets this is cmd OR'd with pos.
     */
    public int getLength() {
        return ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
    }

    public byte[] getBytes() {
        return data;
    }
}
