package com.priterel.iotgps.bt;

public enum EnumBTState {
    disconnected,
    scanning,
    gatt_connected,
    services_discovered,
    service_connected,
    obd_logging_fail
}
