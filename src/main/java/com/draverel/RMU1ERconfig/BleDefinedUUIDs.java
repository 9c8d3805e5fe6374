package com.draverel.RMU1ERconfig;

import java.util.UUID;

/**
 * GATT UUIDs the programmer offers: the u-blox serial port service FIFO that carries MBP, and the
 * standard Device Information and Battery characteristics.
 */
class BleDefinedUUIDs {
    static class Characteristic {
        static final UUID SPP_OVER_BLE = UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d703");
        static final UUID MODEL_NUMBER_STRING = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
        static final UUID FIRMWARE_REVISION_STRING = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
        static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    }

    static class Descriptor {
        static final UUID CHAR_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }
}
