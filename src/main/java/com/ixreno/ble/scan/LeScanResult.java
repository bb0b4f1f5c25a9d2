package com.ixreno.ble.scan;

import android.bluetooth.BluetoothDevice;

/**
 * One advertisement seen by the scan.
 */
public class LeScanResult {

    private final BluetoothDevice device;
    private final int rssi;
    private final LeScanRecord leScanRecord;

    LeScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.leScanRecord = new LeScanRecord(scanRecord);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Never null; an empty record when the advertisement had none.
     */
    public LeScanRecord getLeScanRecord() {
        return leScanRecord;
    }
}
