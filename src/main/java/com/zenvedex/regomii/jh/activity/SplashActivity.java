/*
 * Splash screen that shows the app version and then opens the BLE device list. If Bluetooth is
 * already on, the list opens after 2 s. Otherwise the user is asked to enable Bluetooth, and the
 * list opens as soon as that request succeeds. Cancelling the request closes the screen.
 */
package com.zenvedex.regomii.jh.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.ixreno.ble.scan.LeScanner;
import com.zenvedex.regomii.jh.R;
import com.zenvedex.utils.VersionUtil;

public class SplashActivity extends BaseActivity implements Runnable{

    private Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // 设置版本显示的字符串
        TextView tv_version = findViewById(R.id.tv_version);
        tv_version.setText("V" + VersionUtil.getVersionName(this));

        // The delayed jump is posted only when Bluetooth is already on; otherwise the
        // enable-request result in onActivityResult moves on instead.
        if(BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // 蓝牙已经打开
            handler.postDelayed(this, 2000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the enable request is made again while Bluetooth
        // is still off.
        if(!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // 请求打开BT
            LeScanner.requestEnableBluetooth(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled request finishes the splash. Any other result opens the device list at once,
        // without the 2 s delay.
        if(requestCode == LeScanner.REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            } else{
                goBluetoothListActivity();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // A screen closed within the 2 s opens no device list.
        handler.removeCallbacks(this);
        super.onDestroy();
    }

    @Override
    public void run() {
        goBluetoothListActivity();
    }

    private void goBluetoothListActivity() {
        startNewActivityFinish(BluetoothListActivity.class);
    }
}
