/*
 * Scans for nearby BLE devices, lists them, and connects to one chosen by a tap, by a QR code
 * result, or because it matches the last device stored as connected. It then logs in over the BLE
 * proxy and opens the launcher screen. The Handler queue drives the flow: message 0 stops the
 * scan, 1 starts it, 100 connects, and 101 marks a login response timeout. Device responses and
 * connection failures arrive through EventBus only between onStart and onStop.
 * ProtocolConstant.Connect_Device is shared state: every path sets it before posting message 100,
 * and the connect, login and device-tree requests all read its address.
 */
package com.zenvedex.regomii.jh.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ixreno.ble.scan.LeScanResult;
import com.ixreno.ble.scan.LeScanner;
import com.ixreno.ble.scan.OnLeScanListener;
import com.zenvedex.db.DeviceDAO;
import com.zenvedex.model.BLEDevice;
import com.zenvedex.model.ConnectEvent;
import com.zenvedex.model.ConnectedDeviceInfo;
import com.zenvedex.netprotocol.BLEProxy;
import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.netprotocol.request.control.RequestControlLogin;
import com.zenvedex.netprotocol.request.query.RequestDataQueryDeviceTree;
import com.zenvedex.netprotocol.response.ResponsePackage;
import com.zenvedex.regomii.jh.R;
import com.zenvedex.regomii.jh.adapter.BluetoothListAdapter;
import com.zenvedex.regomii.jh.utils.PreferencesUtil;
import com.zenvedex.regomii.jh.utils.ProgressUtil;
import com.zenvedex.regomii.jh.utils.ToastUtil;
import com.zenvedex.regomii.jh.view.ConnectPromptDialog;
import com.zenvedex.regomii.jh.view.ValidationCodeDialog;
import com.zenvedex.utils.LogUtil;
import com.zenvedex.utils.PermissionsCheckerUtil;
import com.zenvedex.widget.listview.PullToRefreshSwipeMenuListView;
import com.zenvedex.widget.listview.pulltorefresh.interfaces.IXListViewListener;
import com.zenvedex.widget.qrscan.android.CaptureActivity;

import java.util.ArrayList;

import kr.co.namee.permissiongen.PermissionGen;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BluetoothListActivity extends BaseActivity implements IXListViewListener, AdapterView.OnItemClickListener,
        View.OnClickListener, ValidationCodeDialog.OnValidationCodeListener, ConnectPromptDialog.OnConnectPromptListener {
    private PullToRefreshSwipeMenuListView mListView;
    private BluetoothListAdapter bluetoothListAdapter;
    /**
     * Loaded once in onCreate and may be null; onLeScan compares its MAC with each scanned address
     * to auto-connect or prompt.
     */
    private ConnectedDeviceInfo lastconnectedDeviceInfo;
    /**
     * Keeps repeated advertisements of the last device from opening a new connect prompt each time
     * during one scan; startScanBluetooth resets it.
     */
    private boolean isshowconnectdialog = false;
    //二维码扫描携带过来
    private String scandevicename;
    private String scanuserloginname;
    private String scanuserloginpwd;
    private String scandevicemac;
    /**
     * Set when a QR result comes back and cleared either when the matching MAC is seen or when the
     * scan stops without it, which shows a not-found toast.
     */
    private boolean scanconnectflag;//扫描码后进行连接

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_list);
        lastconnectedDeviceInfo = DeviceDAO.getLastConnectedDevice(this.context);
        LogUtil.d(TAG, "lastconnectedDeviceInfo:" + lastconnectedDeviceInfo);
        initView();
    }

    private void initView() {
        mListView = findViewById(R.id.mListView);
        // A stored theme of 0 picks the black selector; any other value picks the white one.
        if (PreferencesUtil.getAppTheme(this.context) == 0) {
            mListView.setSelector(R.drawable.listview_item_black_selector);
        } else {
            mListView.setSelector(R.drawable.listview_item_white_selector);
        }
        // Starts empty; scanListener clears it at each scan start and fills it from
        // advertisements.
        bluetoothListAdapter = new BluetoothListAdapter(this.context, new ArrayList<BLEDevice>());
        mListView.setAdapter(bluetoothListAdapter);

        // Pulling down calls onRefresh, which restarts the scan; load-more is off, so onLoadMore
        // stays empty.
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(this);
        mListView.setOnItemClickListener(this);

        findViewById(R.id.button_refresh).setOnClickListener(this);
        findViewById(R.id.button_scan).setOnClickListener(this);
    }

    /**
     * Called from onStart rather than onCreate, so a theme change made on another screen is
     * applied when this one returns.
     */
    private void setAppTheme() {
        if (PreferencesUtil.getAppTheme(this.context) == 0) {
            findViewById(R.id.container_layout).setBackgroundColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_navtitle)).setTextColor(resources.getColor(R.color.colorWhite));
        } else {
            findViewById(R.id.container_layout).setBackgroundColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_navtitle)).setTextColor(resources.getColor(R.color.colorBlack));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 101 matches goQRScanActivity; it shares its number with handler message
        // 101, but the two are unrelated.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                scandevicename = data.getStringExtra("devicename");
                scanuserloginpwd = data.getStringExtra("checkcode");
                scandevicemac = data.getStringExtra("devicemac");
                // The login name is fixed to "user", the same name the validation-code login
                // sends.
                scanuserloginname = "user";
                // Credentials are saved before any connection is tried, so the scanned device is
                // recorded even if it is never found.
                DeviceDAO.addDevice(this.context, scandevicename, scandevicemac, scanuserloginname, scanuserloginpwd);//保存扫描二维码设备信息
                // Arms onLeScan to look for scandevicemac in the scan that onResume starts after
                // this result is delivered.
                scanconnectflag = true;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 200 is the camera request made by the scan button in onClick.
        if (requestCode == 200) {
            boolean isAllGranted = true;

            // 判断是否所有的权限都已经授予了
            for (int grant : grantResults) {
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                    break;
                }
            }

            if (isAllGranted) {
                // 如果所有的权限都授予了, 则执行打开摄像头动作
                goQRScanActivity();
            } else {
                // 权限未全部授予, 提示打开相机权限
                ToastUtil.show(this.context, getString(R.string.toast_open_camera));
            }
        }
    }

    @Override
    public void onValidationCode(int action, String userloginpwd) {
        switch (action) {
            case 0:
                //取消
                BLEProxy.getInstance().disconnect(ProtocolConstant.Connect_Device.getAddress());
                dismissValidationCodeDialog();
                break;
            case 1:
                //校验空密码
                BLEProxy.getInstance().sendEmptyAccoutLogin(ProtocolConstant.Connect_Device.getAddress());
                break;
            case 2:
                //校验输入校验码
                if (TextUtils.isEmpty(userloginpwd)) {
                    ToastUtil.show(this.context, getString(R.string.toast_validationcode_empty));
                } else {
                    // Kept in a field so that a successful Login response can save this code with
                    // the device.
                    this.userloginpwd = userloginpwd;
                    RequestControlLogin requestControlLogin = new RequestControlLogin("user", userloginpwd);
                    BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestControlLogin.getProtocolPackage());
                    //开启响应超时判断
                    handler.sendEmptyMessageDelayed(101, 1500L);
                    ProgressUtil.showProgress(getActivity(), getString(R.string.progress_going));
                }
                break;
        }
    }

    private String userloginpwd;

    @Override
    protected void onStart() {
        super.onStart();
        setAppTheme();
        // Paired with unregister in onStop, so responses that arrive while the activity is stopped
        // are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With Bluetooth off no scan starts, and the list keeps whatever it held.
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // On API 23 and later, BLE scanning needs fine location permission and an enabled
            // location service, so each is checked before scanning.
            if (Build.VERSION.SDK_INT >= 23) {
                if (!LeScanner.hasFineLocationPermission(this.getActivity())) {
                    PermissionGen.with(BluetoothListActivity.this)
                            .addRequestCode(300)
                            .permissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
                            .request();
                } else if (!LeScanner.isLocationEnabled(this.getActivity())) {
                    // The dialog cannot be dismissed; the positive button opens the location
                    // setting, and cancel finishes the activity through showAlertDialog.
                    showAlertDialog(R.string.scan_tips_location_service_disabled, R.string.to_enable, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LeScanner.requestEnableLocation(BluetoothListActivity.this.getActivity());
                        }
                    });
                } else {
                    startScanBluetooth();
                }
            } else {
                startScanBluetooth();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectEvent(ConnectEvent connectEvent) {
        //连接失败恢复初始状态
        ProgressUtil.dismissProgress();
        dismissValidationCodeDialog();
        ToastUtil.show(this.context, getString(R.string.toast_connectfailed));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveDeviceResponse(ResponsePackage rp) {
        LogUtil.d(TAG, "收到响应");
        // Only control responses are acted on; the query and config handlers are empty.
        switch (rp.getCommendType()) {
            case COMMAND_QUERY_RESPONSE_TYPE:
                queryDeviceResponse(rp);
                break;
            case COMMAND_CONTROL_RESPONSE_TYPE:
                controlDeviceResponse(rp);
                break;
            case COMMAND_CONFIG_RESPONSE_TYPE:
                configDeviceResponse(rp);
                break;
            default:
                break;
        }
    }

    private void queryDeviceResponse(ResponsePackage rp) {
    }

    private void configDeviceResponse(ResponsePackage rp) {
    }

    private void controlDeviceResponse(ResponsePackage rp) {
        switch (rp.getOperationType()) {
            case Operation_Control_EmptyLogin_Type:
                //空密码登录
                ProgressUtil.dismissProgress();
                // Status 0 means the device accepted a login with no password, so it is stored
                // with empty name and password.
                if (rp.getResponseStatus() == 0) {
                    //设置密码为空，设置连接时间
                    BLEDevice device = ProtocolConstant.Connect_Device;
                    DeviceDAO.addDevice(this.context, device.getName(), device.getAddress(), "", "");
                    goLauncherActivity();
                } else {
                    // isshowdialog stops a second validation dialog from stacking on one already
                    // shown.
                    if (!isshowdialog) {
                        showValidationCodeDialog();
                    }
                }
                break;
            case Operation_Control_Login_Type:
                //校验密码登录
                ProgressUtil.dismissProgress();
                // Removing message 101 stops the timeout toast from appearing after a real
                // response.
                if (handler.hasMessages(101)) {
                    handler.removeMessages(101);
                }
                if (rp.getResponseStatus() == 0) {
                    dismissValidationCodeDialog();
                    BLEDevice device = ProtocolConstant.Connect_Device;
                    // An empty code means no new code was typed, so only the connection time is
                    // updated; otherwise the device is stored with "user" and the entered code.
                    if (TextUtils.isEmpty(userloginpwd)) {
                        DeviceDAO.updateDeviceConnectionTime(this.context, device.getAddress());
                    } else {
                        DeviceDAO.addDevice(this.context, device.getName(), device.getAddress(), "user", userloginpwd);
                    }
                    goLauncherActivity();
                } else {
                    ToastUtil.show(this.context, getString(R.string.toast_validationcode_failed));
                    if (!isshowdialog) {
                        showValidationCodeDialog();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Receives the results of LeScanner.startScan, which handler message 1 starts.
     */
    private OnLeScanListener scanListener = new OnLeScanListener() {
        @Override
        public void onScanStart() {
            LogUtil.d(TAG, "===onScanStart===");
            // Clearing at scan start makes each refresh rebuild the list from scratch.
            bluetoothListAdapter.clearDataList();
        }

        @Override
        public void onLeScan(LeScanResult leScanResult) {
            BluetoothDevice bluetoothDevice = leScanResult.getDevice();
            // Devices with a missing name, an empty name or the literal text "null" are left out
            // of the list and are never auto-connected.
            if (bluetoothDevice != null && bluetoothDevice.getName() != null && !bluetoothDevice.getName().equalsIgnoreCase("null") && bluetoothDevice.getName().length() != 0) {
                BLEDevice bleDevice = new BLEDevice(bluetoothDevice.getName(), bluetoothDevice.getAddress(), leScanResult.getRssi(), leScanResult.getLeScanRecord().getBytes());
                bluetoothListAdapter.addData(bleDevice);

                // A pending QR connection takes priority; while it is armed, the last-connected
                // device is not matched.
                if (scanconnectflag) {
                    if (scandevicemac.equals(bleDevice.getAddress())) {
                        //如果是扫描二维码进行的连接
                        if (handler.hasMessages(0)) {
                            handler.removeMessages(0);
                        }
                        handler.sendEmptyMessage(0);
                        scanconnectflag = false;
                        ProtocolConstant.Connect_Device = bleDevice;
                        // Later advertisements of the same device must not queue more connects;
                        // message 100 runs 500 ms later, after the stop.
                        if (!handler.hasMessages(100)) {
                            handler.sendEmptyMessageDelayed(100, 500);//停止扫描后连接
                        }
                    }
                } else if (lastconnectedDeviceInfo != null && lastconnectedDeviceInfo.getDevicemac().equals(bleDevice.getAddress())) {
                    //如果是上次连接的设备
                    if (lastconnectedDeviceInfo.isDirectconnection()) {
                        if (handler.hasMessages(0)) {
                            handler.removeMessages(0);
                        }
                        handler.sendEmptyMessage(0);
                        ProtocolConstant.Connect_Device = bleDevice;
                        if (!handler.hasMessages(100)) {
                            handler.sendEmptyMessageDelayed(100, 500);//停止扫描后连接
                        }
                    } else {
                        if (!isshowconnectdialog) {
                            showConnectDialog(bleDevice);
                        }
                    }

                }
            }
            LogUtil.d(TAG, "===onLeScan===" + leScanResult.getLeScanRecord().getLocalName() + "," + bluetoothDevice.getName());
        }

        @Override
        public void onScanFailed(int errorCode) {
            LogUtil.d(TAG, "===onScanFailed===");
        }

        @Override
        public void onScanStop() {
            LogUtil.d(TAG, "===onScanStop===");
            // The flag is still set only if the QR device never appeared before the scan ended.
            if (scanconnectflag) {
                scanconnectflag = false;
                ToastUtil.show(BluetoothListActivity.this.context, BluetoothListActivity.this.context.getResources().getString(R.string.toast_scanlink_nofind));
            }
        }
    };

    /**
     * Runs one scan window: stop now, start at 500 ms, stop at 3000 ms. For example, a refresh at
     * t=0 scans from t=500 to t=3000, about 2.5 s. Removing pending 0 messages first keeps an
     * earlier stop timer from cutting the new scan short.
     */
    private void startScanBluetooth() {
        isshowconnectdialog = false;
        LogUtil.d(TAG, "===startScanBluetooth===");
        if (handler.hasMessages(0)) {
            handler.removeMessages(0);
        }
        handler.sendEmptyMessage(0);
        handler.sendEmptyMessageDelayed(1, 500);
        handler.sendEmptyMessageDelayed(0, 3000);
    }

    // 0: 停止扫描, 1: 开始扫描, 100: 连接设备, 101: 响应超时
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "handleMessage：" + msg.what);
            switch (msg.what) {
                case 1:
                    //开始扫描
                    LeScanner.startScan(scanListener);
                    // Ends the pull-to-refresh indicator once the scan has actually started.
                    mListView.stopRefresh();
                    break;
                case 0:
                    LeScanner.stopScan();
                    break;
                case 100:
                    //连接设备
                    startConnectDevice();
                    break;
                case 101:
                    //响应超时
                    ProgressUtil.dismissProgress();
                    ToastUtil.show(BluetoothListActivity.this.context, BluetoothListActivity.this.getString(R.string.toast_response_timeout));
                    break;
            }
        }
    };


    @Override
    public void onRefresh() {
        startScanBluetooth();
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap stops scanning at once before connecting, and cancels any pending timed stop.
        if (handler.hasMessages(0)) {
            handler.removeMessages(0);
        }
        handler.sendEmptyMessage(0);
        // List positions are one higher than adapter indices here, so position 1 maps to the first
        // device.
        BLEDevice bleDevice = bluetoothListAdapter.getItem(position - 1);
        LogUtil.d(TAG, "onItemClick bleDevice:" + bleDevice);
        ProtocolConstant.Connect_Device = bleDevice;
        // Unlike the scan-triggered paths, this posts the connect with no 500 ms delay.
        handler.sendEmptyMessage(100);//停止扫描后连接
    }

    private void startConnectDevice() {
        // Failure is reported later through a ConnectEvent, handled by onConnectEvent.
        BLEProxy.getInstance().connect(ProtocolConstant.Connect_Device.getAddress());
        ProgressUtil.showProgress(getActivity(), getString(R.string.progress_connecting));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_refresh:
                startScanBluetooth();
                break;
            case R.id.button_scan:
                // With camera permission already granted, it opens the scanner at once; otherwise
                // the result comes back through onRequestPermissionsResult with code 200.
                if (!PermissionsCheckerUtil.lacksPermissions(this.context, android.Manifest.permission.CAMERA)) {
                    goQRScanActivity();
                } else {
                    //申请camera相机权限
                    LogUtil.d(TAG, "申请照相机权限");
                    PermissionGen.with(BluetoothListActivity.this)
                            .addRequestCode(200)
                            .permissions(android.Manifest.permission.CAMERA)
                            .request();
                }
                break;
        }
    }

    private void goQRScanActivity() {
        // The result returns to onActivityResult under request code 101.
        startNewActivityForResult(CaptureActivity.class, 101);
    }

    /**
     * 显示对话框
     */
    private void showAlertDialog(int msgResId, int okResId, final DialogInterface.OnClickListener okListener) {
        // Cancel finishes the whole activity, since scanning cannot go on without the requested
        // setting.
        new AlertDialog.Builder(this.getActivity())
                .setCancelable(false)
                .setMessage(msgResId)
                .setPositiveButton(okResId, okListener)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                }).show();
    }

    private void loadDeviceTree() {
        // Sent to the current Connect_Device just before this activity finishes; this activity's
        // own queryDeviceResponse does nothing with the reply.
        RequestDataQueryDeviceTree queryDeviceTreeInfoRequest = new RequestDataQueryDeviceTree();
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), queryDeviceTreeInfoRequest.getProtocolPackage());
    }

    private boolean isshowdialog = false;
    private ValidationCodeDialog validationCodeDialog;

    private void showValidationCodeDialog() {
        // A new dialog is built on each call and replaces the stored reference; isshowdialog is
        // what keeps these calls from stacking.
        validationCodeDialog = new ValidationCodeDialog(getActivity());
        validationCodeDialog.setValidationCodeListener(BluetoothListActivity.this);
        validationCodeDialog.show();
        isshowdialog = true;
    }

    private void dismissValidationCodeDialog() {
        // Safe to call before any dialog exists, and it always clears isshowdialog so a later
        // failure can show the dialog again.
        if (validationCodeDialog != null)
            validationCodeDialog.dismiss();
        isshowdialog = false;
    }

    //ConnectPromptDialog
    private ConnectPromptDialog connectPromptDialog;

    private void showConnectDialog(BLEDevice bleDevice) {
        // Set before showing, so advertisements that arrive while the prompt is open do not open
        // another one.
        isshowconnectdialog = true;
        connectPromptDialog = new ConnectPromptDialog(getActivity(), bleDevice);
        connectPromptDialog.setOnConnectPromptListener(BluetoothListActivity.this);
        connectPromptDialog.show();
    }

    @Override
    public void onConnectPrompt(int action, BLEDevice bleDevice) {
        // Every action stops the scan, including cancel, so the prompt does not reappear in the
        // same scan.
        if (connectPromptDialog != null)
            connectPromptDialog.dismiss();
        //停止扫描并进行连接
        if (handler.hasMessages(0)) {
            handler.removeMessages(0);
        }
        handler.sendEmptyMessage(0);
        switch (action) {
            case 0:
                //cancel
                break;
            // Case 2 has no break: it stores the device as direct-connection and then runs case
            // 1's connect steps, so later scans connect to it without asking.
            case 2:
                //关闭验证，直接连接
                DeviceDAO.updateDeviceDirectConnection(this.context, bleDevice.getAddress(), true);
            case 1:
                //连接
                ProtocolConstant.Connect_Device = bleDevice;
                handler.sendEmptyMessage(100);//停止扫描后连接
                break;
        }
    }

    private void goLauncherActivity() {
        LogUtil.d(TAG, "进入主页");
        // The device-tree query goes out before the launcher starts and this activity finishes.
        loadDeviceTree();
        startNewActivityFinish(LauncherActivity.class);
    }
}
