package com.priterel.iotgps.bt;

/**
 * One frame to the device: STX, cap, data length (1 byte), data, checksum, ETX. The checksum is
 * the XOR of cap, length and data.
 */
public class ComFrame {
    public static final byte STX = 0x02;
    public static final byte ETX = 0x03;
    /** STX, cap, length, checksum and ETX around the data. */
    public static final int OVERHEAD = 5;

    private byte[] buf;

    public void makeFrame(byte cap, byte[] data) {
        buf = new byte[data.length + OVERHEAD];
        buf[0] = STX;
        buf[1] = cap;
        buf[2] = (byte) data.length;
        System.arraycopy(data, 0, buf, 3, data.length);
        buf[buf.length - 2] = checksum(buf, 1, data.length + 2);
        buf[buf.length - 1] = ETX;
    }

    public byte[] getBuf() {
        return buf;
    }

    static byte checksum(byte[] buf, int pos, int len) {
        byte sum = 0;
        for (int i = pos; i < pos + len; i++) {
            sum ^= buf[i];
        }
        return sum;
    }
}
