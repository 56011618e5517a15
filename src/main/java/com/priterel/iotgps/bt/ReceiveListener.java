package com.priterel.iotgps.bt;

/**
 * Receives each whole frame that ReceiveParser cuts out of the received bytes.
 */
public interface ReceiveListener {
    void onReceivedPacket(byte[] buf, int size);
}
