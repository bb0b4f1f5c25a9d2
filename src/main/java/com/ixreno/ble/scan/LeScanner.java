/*
 * Starts and stops a Bluetooth LE scan through one shared instance, choosing the pre-Lollipop
 * adapter API or the BluetoothLeScanner API by SDK level. startScan stores the listener and
 * enables scanning, and each start posts a ScanStopTask so the scan ends by itself after 5000 ms.
 * stopScan, or that task, cancels the pending timeout and stops the scan. The scanning flag turns
 * repeated starts, and stops with nothing running, into no-ops. The listener hears onScanStart and
 * onScanStop at each change, and the static helpers open Bluetooth, app or location settings and
 * check location permission and GPS state.
 */
package com.ixreno.ble.scan;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import androidx.core.content.PermissionChecker;

/**
 * 封装好的扫描器类
 * 用于开启或者关闭一个扫描
 */
public final class LeScanner {

    /**
     * Request code handed to startActivityForResult by requestEnableBluetooth, so the calling
     * activity can recognise the user's answer in onActivityResult.
     */
    public static final int REQUEST_ENABLE_BT = 0xE9;

    /**
     * 蓝牙单实例对象
     */
    private static LeScanner instance = null;

    /**
     * True from a successful start until the next stop; both SDK branches test it, so a second
     * start does not register the callback twice.
     */
    private boolean scanning;
    /**
     * The no-argument Handler binds to the Looper of the thread that first creates the singleton,
     * and it throws if that thread has none.
     */
    private Handler handler = new Handler();
    /**
     * The same Runnable object is both posted and removed, which is what lets removeCallbacks
     * cancel the pending timeout.
     */
    private Runnable stopScanTask = new ScanStopTask(this);
    /**
     * 扫描设备的接口
     */
    OnLeScanListener listener;
    /**
     * Both callbacks are held in fields because a scan is stopped by passing the very object that
     * started it.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new LegacyLeScanCallback(this);
    private ScanCallback scanCallback = new LollipopScanCallback(this);

    /**
     * 私有构造方法
     */
    private LeScanner() {
    }

    /**
     * 获取蓝牙实例对象
     * @return LeScanner
     */
    private static LeScanner getInstance() {
        // Lazily creates the single instance on first use, so every static entry point shares one
        // scanning flag, handler and listener.
        if (instance == null) {
            instance = new LeScanner();
        }
        return instance;
    }

    /**
     * 设置搜索
     * @param isEnable 开启或者关闭搜索
     */
    @SuppressWarnings("deprecation")
    final void setScanning(final boolean isEnable) {

        // Below API 21 only the adapter's startLeScan and stopLeScan exist; later versions go
        // through BluetoothLeScanner.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Android 5.0之前，弃用方法
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Starts only when a start is requested, the adapter is on and no scan runs. The
            // timeout is posted first, so the scan stops after 5000 ms even if nothing else calls
            // stopScan.
            if (isEnable && bluetoothAdapter.isEnabled() && !scanning) {
                scanning = true;
                handler.postDelayed(stopScanTask, 5000);
                bluetoothAdapter.startLeScan(leScanCallback);
                if (listener != null)
                    listener.onScanStart();
            }

            // A stop request with no scan running falls through without touching the adapter or
            // the listener.
            if (!isEnable && scanning) {
                handler.removeCallbacks(stopScanTask);
                bluetoothAdapter.stopLeScan(leScanCallback);
                scanning = false;
                if (listener != null)
                    listener.onScanStop();
            }
        } else {
            // Android 5.0之后用这个
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (isEnable && bluetoothAdapter.isEnabled()) {
                if (!scanning) {
                    scanning = true;
                    handler.postDelayed(stopScanTask, 5000);
                    // Balanced mode, with a report delay of 0 so each result is delivered at once
                    // instead of being batched.
                    ScanSettings scanSettings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                            .setReportDelay(0)
                            .build();
                    // A null filter list reports every advertising device in range.
                    bluetoothAdapter.getBluetoothLeScanner().startScan(null, scanSettings, scanCallback);
                    if (listener != null)
                        listener.onScanStart();
                }
            }
            if (!isEnable && scanning) {
                handler.removeCallbacks(stopScanTask);
                // getBluetoothLeScanner returns null while Bluetooth is off, so the stop call is
                // skipped then.
                BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                if (bluetoothLeScanner != null)
                    bluetoothLeScanner.stopScan(scanCallback);
                // The flag is cleared even when no scanner was available, so the next start can
                // proceed.
                scanning = false;
                if (listener != null)
                    listener.onScanStop();
            }
        }
    }

    /**
     * 静态方法，打开搜索
     * @param listener OnLeScanListener
     */
    public static void startScan(OnLeScanListener listener) {
        // The listener is replaced before scanning is requested; if a scan is already running it
        // keeps its original timeout and its remaining results go to the new listener.
        LeScanner.getInstance().listener = listener;
        LeScanner.getInstance().setScanning(true);
    }

    /**
     * 停止搜索
     */
    public static void stopScan() {
        LeScanner.getInstance().setScanning(false);
    }

    /**
     * Prompt user to enable Bluetooth
     */
    public static void requestEnableBluetooth(Activity activity) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(intent, REQUEST_ENABLE_BT);
    }

    /**
     * Prompt user to start App details activity
     */
    public static void startAppDetailsActivity(Activity activity) {
        // A "package" URI naming this app opens its own details page, where the user can grant
        // permissions.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /**
     * Prompt user to open location setting
     */
    public static void requestEnableLocation(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(intent);
    }

    /**
     * Check permission: android.permission.ACCESS_FINE_LOCATION
     */
    public static boolean hasFineLocationPermission(Context context) {
        // Returns true only when fine location is granted; PermissionChecker reports denied and
        // app-op-ignored results as values other than PERMISSION_GRANTED.
        int result = PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        return result == PermissionChecker.PERMISSION_GRANTED;
    }

    /**
     * Check location setting
     */
    public static boolean isLocationEnabled(Context context) {
        // Only the GPS provider is checked, so a device with just network location enabled reports
        // false; a missing LocationManager also gives false.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } else {
            return false;
        }
    }
}
