/*
 * Passes each hit from the older adapter scan API to the scanner's current listener as a
 * LeScanResult.
 */
package com.ixreno.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Android 5.0之前的扫描回调
 */
final class LegacyLeScanCallback implements BluetoothAdapter.LeScanCallback {

    final LeScanner scanner;

    LegacyLeScanCallback(LeScanner scanner) {
        this.scanner = scanner;
    }

    @Override public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // The listener is read on every hit; once it is cleared, hits are dropped.
        if (scanner.listener != null)
            scanner.listener.onLeScan(new LeScanResult(device, rssi, scanRecord));
    }
}
