package com.priterel.iotgps.bt;

/**
 * What the BLE link reports: notified and read values, the MTU agreed on and the link state.
 */
public interface BTListener {
    void onReceive(byte[] buf);
    void onChanged(byte[] buf);
    void setBleMtu(int mtu);
    void onBTState(EnumBTState state);
}
