/*
 * A plain value holder: each setter stores its argument unchecked, and every field reads 0 until
 * set. Whatever code fills it decides whether offset and size fit the file.
 */
package com.dorratec.camera;

/**
 * One block of a .ptz firmware file: where its data starts in the file, its size, type, the
 * file's flags and the CRC16 stored after the data.
 */
public class FirmwareBlock {
    private int offset;
    private int size;
    private int type;
    private int flags;
    /**
     * The CRC16 as read from the file, not one computed over the data here.
     */
    private int checksum;

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getChecksum() {
        return checksum;
    }

    public void setChecksum(int checksum) {
        this.checksum = checksum;
    }
}
