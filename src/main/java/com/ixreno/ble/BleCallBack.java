package com.ixreno.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Receives BleService's connection and GATT events; address is the device's MAC.
 */
public interface BleCallBack {

    void onConnected(String address);

    void onConnectTimeout(String address);

    /**
     * The link failed or was lost; error is the GATT status.
     */
    void onConnectionError(String address, int error, int newState);

    void onDisconnected(String address);

    void onServicesDiscovered(String address);

    void onServicesUndiscovered(String address, int status);

    void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic);

    void onCharacteristicRead(String address, BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicWrite(String address, BluetoothGattCharacteristic characteristic, int status);

    void onDescriptorWrite(String address, BluetoothGattDescriptor descriptor, int status);

    void onReadRemoteRssi(String address, int rssi, int status);

    void onMtuChanged(String address, int newMtu, int status);
}
