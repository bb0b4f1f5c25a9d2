package com.ixreno.ble.constants;

import java.util.UUID;

/**
 * The control panel's GATT service and its characteristics (16-bit ids 0x1001-0x1005 on the
 * Bluetooth base UUID). CHARACTERS[0] carries frames to the panel, [1] notifies frames from it,
 * [3] is read back after a one-byte query written to [4].
 */
public class BleUUIDS {
    public static final UUID PRIMARY_SERVICE = uuid16("1000");
    public static final UUID[] CHARACTERS = {
            uuid16("1001"), uuid16("1002"), uuid16("1003"), uuid16("1004"), uuid16("1005")
    };
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = uuid16("2902");

    private static UUID uuid16(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }
}
