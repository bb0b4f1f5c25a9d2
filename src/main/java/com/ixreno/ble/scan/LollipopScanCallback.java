/*
 * Feeds results of the android.bluetooth.le scanner to the LeScanner's listener: each single or
 * batched result becomes a LeScanResult, and scan failures pass on their error code.
 */
package com.ixreno.ble.scan;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.util.List;

/**
 * Android 5.0之后的扫描回调
 */
final class LollipopScanCallback extends ScanCallback {

    final LeScanner scanner;

    LollipopScanCallback(LeScanner scanner) {
        this.scanner = scanner;
    }

    @Override public void onScanResult(int callbackType, ScanResult result) {
        // A missing scan record passes null, which becomes an empty LeScanRecord.
        if (scanner.listener != null)
            scanner.listener.onLeScan(new LeScanResult(result.getDevice(), result.getRssi(),
                    result.getScanRecord() == null ? null : result.getScanRecord().getBytes()));
    }

    @Override public void onBatchScanResults(List<ScanResult> results) {
        for (ScanResult result : results) {
            // Batched results are reported one by one, as if each matched alone.
            onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    @Override public void onScanFailed(int errorCode) {
        if (scanner.listener != null)
            scanner.listener.onScanFailed(errorCode);
    }
}
