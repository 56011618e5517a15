package com.priterel.iotgps.bt;

/**
 * Progress of a firmware update: its state, and each block sent (pos of total).
 */
public interface FWUpdateListener {
    enum EnumFWUPDATEState {start, fw_sending, end, fail}

    void onFWUpdateState(EnumFWUPDATEState state);
    void onFWFileSend(int pos, int total);
}
