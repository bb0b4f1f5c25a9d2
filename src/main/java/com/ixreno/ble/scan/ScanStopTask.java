/*
 * Runnable that LeScanner posts to end a scan when its 5000 ms timeout elapses.
 */
package com.ixreno.ble.scan;

/**
 * 停止扫描任务
 */
final class ScanStopTask implements Runnable {

    final LeScanner scanner;

    ScanStopTask(LeScanner scanner) {
        this.scanner = scanner;
    }

    @Override public void run() {
        scanner.setScanning(false);
    }
}
