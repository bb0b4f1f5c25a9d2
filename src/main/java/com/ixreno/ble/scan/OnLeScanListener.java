/*
 * Receives scan start, each advertisement, scan failure codes and scan stop.
 */
package com.ixreno.ble.scan;

/**
 * 扫描结果回调
 */
public interface OnLeScanListener {

    void onScanStart();

    void onLeScan(LeScanResult leScanResult);

    void onScanFailed(int errorCode);

    void onScanStop();
}
