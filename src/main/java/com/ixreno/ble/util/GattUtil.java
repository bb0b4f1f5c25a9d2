package com.ixreno.ble.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class GattUtil {

    /**
     * Null when the gatt is null or the service or characteristic has not been discovered.
     */
    public static BluetoothGattCharacteristic getGattCharacteristic(BluetoothGatt gatt, UUID service, UUID characteristic) {
        if (gatt == null) {
            return null;
        }
        BluetoothGattService gattService = gatt.getService(service);
        if (gattService == null) {
            return null;
        }
        return gattService.getCharacteristic(characteristic);
    }
}
