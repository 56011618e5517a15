package com.priterel.iotgps.bt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Gathers the received bytes and, on its own thread, cuts out whole ComFrame frames for the
 * listener. Bytes that don't start a valid frame are skipped.
 */
public class ReceiveParser extends Thread {
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private ReceiveListener listener;
    private volatile boolean running = true;

    public void setListener(ReceiveListener listener) {
        this.listener = listener;
    }

    public synchronized void push(byte[] buf, int len) {
        pending.write(buf, 0, len);
        notifyAll();
    }

    public synchronized void exit() {
        running = false;
        notifyAll();
    }

    @Override
    public void run() {
        byte[] data = new byte[0];
        while (running) {
            synchronized (this) {
                if (pending.size() == 0) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                byte[] more = pending.toByteArray();
                pending.reset();
                byte[] joined = Arrays.copyOf(data, data.length + more.length);
                System.arraycopy(more, 0, joined, data.length, more.length);
                data = joined;
            }
            data = parse(data);
        }
    }

    /** Hands on every whole frame in data and returns what is left for later bytes. */
    private byte[] parse(byte[] data) {
        int pos = 0;
        while (pos < data.length) {
            if (data[pos] != ComFrame.STX) {
                pos++;
                continue;
            }
            if (data.length - pos < ComFrame.OVERHEAD) break; // wait for the rest of the frame
            int len = ComFrame.OVERHEAD + (data[pos + 2] & 0xFF);
            if (data.length - pos < len) break;
            if (data[pos + len - 1] == ComFrame.ETX
                    && data[pos + len - 2] == ComFrame.checksum(data, pos + 1, len - 3)) {
                if (listener != null) listener.onReceivedPacket(Arrays.copyOfRange(data, pos, pos + len), len);
                pos += len;
            } else {
                pos++;
            }
        }
        return Arrays.copyOfRange(data, pos, data.length);
    }
}
