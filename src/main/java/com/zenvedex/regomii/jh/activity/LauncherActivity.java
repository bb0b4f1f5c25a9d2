/*
 * Runs the main monitoring screen for a connected Bluetooth device: a two-page pager, a side menu,
 * alarm and buzzer buttons and inside/outside temperature readouts. One Timer drives three tasks
 * that only post messages to a main-thread Handler: an alarm chain every 5 s, a status chain every
 * 1.5 s and a screen refresh every 0.5 s. Each chain sends one request, and the ResponsePackage
 * subscriber sends the next request when its answer arrives, caching parsed results in fields that
 * the refresh reads. Connection, login and device-switch events arrive through EventBus and lead
 * to a reconnect, the validation-code dialog or a return to the Bluetooth device list.
 */
package com.zenvedex.regomii.jh.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.zenvedex.db.DeviceDAO;
import com.zenvedex.model.BLEDevice;
import com.zenvedex.model.ConnectEvent;
import com.zenvedex.netprotocol.BLEProxy;
import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.netprotocol.request.control.RequestControlDevice;
import com.zenvedex.netprotocol.request.control.RequestControlLogin;
import com.zenvedex.netprotocol.request.query.RequestDataQueryCOMBIStatus;
import com.zenvedex.netprotocol.request.query.RequestDataQueryDeviceStatus;
import com.zenvedex.netprotocol.request.query.RequestDataQuerySystemAlarmOne;
import com.zenvedex.netprotocol.request.query.RequestDataQuerySystemAlarmTwo;
import com.zenvedex.netprotocol.request.query.RequestDataQuerySystemStatusOne;
import com.zenvedex.netprotocol.request.query.RequestDataQuerySystemStatusTwo;
import com.zenvedex.netprotocol.request.query.RequestDataQueryTemperatureUnit;
import com.zenvedex.netprotocol.request.query.RequestDataQueryXCM16Status;
import com.zenvedex.netprotocol.response.ResponseDeviceStatus;
import com.zenvedex.netprotocol.response.ResponsePackage;
import com.zenvedex.netprotocol.response.ResponseSystemAlarm;
import com.zenvedex.netprotocol.response.ResponseSystemStatusTwo;
import com.zenvedex.netprotocol.response.ResponseTemperatureUnit;
import com.zenvedex.netprotocol.response.ResponseXCM16Status;
import com.zenvedex.regomii.jh.R;
import com.zenvedex.regomii.jh.adapter.LauncherViewPageAdapter;
import com.zenvedex.regomii.jh.model.AppEvent;
import com.zenvedex.regomii.jh.model.ConnectOtherDeviceEvent;
import com.zenvedex.regomii.jh.model.DismissDialogEvent;
import com.zenvedex.regomii.jh.utils.PreferencesUtil;
import com.zenvedex.regomii.jh.utils.ToastUtil;
import com.zenvedex.regomii.jh.view.ValidationCodeDialog;
import com.zenvedex.utils.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Listens to its own pager, its clicks and the validation dialog; the EventBus registration lasts
 * from onCreate to onDestroy, and device responses reach this screen only while it is registered.
 */
public class LauncherActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, ValidationCodeDialog.OnValidationCodeListener {

    private DrawerLayout drawer_layout;
    private RelativeLayout left_meun_layout;
    private ViewPager vp_launcher;
    private ImageView iv_dot1, iv_dot2;
    private LauncherViewPageAdapter viewPageAdapter;
    private ImageButton button_buzzer;
    private ImageButton button_alarm;
    /**
     * Time of the last back press in milliseconds; 0 means no press yet, and onBackPressed
     * compares against it to detect a second press within one second.
     */
    private long lastClickTime = 0;
    /**
     * Single Timer shared by all three tasks; its background thread never touches views directly
     * and only posts Handler messages.
     */
    private Timer timer = new Timer();
    /**
     * Alarm-polling task, scheduled in onCreate and again after an AppEvent with status 1; it is
     * cancelled on AppEvent status 0 and in onDestroy.
     */
    private TimerTask timerTask;
    /**
     * The status-polling and refresh tasks exist only between onStart and onStop; a cancelled
     * TimerTask cannot be scheduled again, so each start creates new instances.
     */
    private TimerTask querytimerTask;
    private TimerTask freshtimerTask;
    /**
     * True while a reconnect to the current device is in progress; it changes how ConnectEvent
     * statuses are handled and is cleared when a login succeeds or the reconnect fails.
     */
    private boolean isreconnect;
    private ValidationCodeDialog validationCodeDialog;
    /**
     * Stops a second validation-code dialog from opening when another failed login response
     * arrives while one is already shown.
     */
    private boolean isshowdialog = false;
    private TextView tv_caroutside_temperature, tv_carinside_temperature;
    /**
     * Latest parsed responses of the status chain, read by freshNavigationInfo; they stay null
     * until the first successful response, so the readouts show dashes until then.
     */
    private ResponseTemperatureUnit temperatureUnit;
    private ResponseSystemStatusTwo systemStatusTwo;
    private ResponseXCM16Status xcm16Status;
    /**
     * Code typed into the validation dialog; a non-empty value makes a successful login store the
     * device with these credentials instead of only updating its connection time.
     */
    private String userloginpwd;
    /**
     * While true, every query sender that checks it returns without sending, so a running chain
     * stops at that step and later timer ticks are skipped too until it is cleared.
     */
    private boolean iscontroling;

    /**
     * Public accessors let code outside this class pause polling; sendQueryDeviceStatus and
     * sendDisableBuzzer do not check this flag.
     */
    public boolean isControling() {
        return iscontroling;
    }

    public void setControling(boolean iscontroling) {
        this.iscontroling = iscontroling;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        initView();
        // Starts outside reconnect mode, so the first ConnectEvent with status 0 or 6 is treated
        // as a fresh loss of connection.
        isreconnect = false;
        // Registered before the alarm timer starts, so the first responses to its request, sent
        // 500 ms later, have a subscriber.
        EventBus.getDefault().register(this);
        startTimerTask();
    }

    /**
     * Theme 0 gives a black background with white temperature text; any other value gives the
     * inverse. It runs from onStart, so a theme changed on another screen applies on return.
     */
    private void setAppTheme() {
        int theme = PreferencesUtil.getAppTheme(context);
        if (theme == 0) {
            findViewById(R.id.container_layout).setBackgroundColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_caroutside_temperature_title)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_caroutside_temperature)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_carinside_temperature_title)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_carinside_temperature)).setTextColor(resources.getColor(R.color.colorWhite));
        } else {
            findViewById(R.id.container_layout).setBackgroundColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_caroutside_temperature_title)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_caroutside_temperature)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_carinside_temperature_title)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_carinside_temperature)).setTextColor(resources.getColor(R.color.colorBlack));
        }
    }

    /**
     * 初始化视图
     */
    private void initView() {
        drawer_layout = findViewById(R.id.drawer_layout);
        left_meun_layout = findViewById(R.id.left_meun_layout);
        vp_launcher = findViewById(R.id.vp_launcher);
        iv_dot1 = findViewById(R.id.iv_dot1);
        iv_dot2 = findViewById(R.id.iv_dot2);
        viewPageAdapter = new LauncherViewPageAdapter(getSupportFragmentManager());
        // The offscreen limit equals the page count, so every pager page stays created while
        // swiping instead of being rebuilt.
        vp_launcher.setOffscreenPageLimit(viewPageAdapter.getCount());
        vp_launcher.setAdapter(viewPageAdapter);
        vp_launcher.addOnPageChangeListener(this);
        button_buzzer = findViewById(R.id.button_buzzer);
        button_alarm = findViewById(R.id.button_alarm);
        // The buzzer button stays disabled until displaySystemStatusTwo sees tweet status 1.
        button_buzzer.setEnabled(false);
        findViewById(R.id.button_meun).setOnClickListener(this);
        findViewById(R.id.button_buzzer).setOnClickListener(this);
        findViewById(R.id.button_alarm).setOnClickListener(this);
        findViewById(R.id.tv_meun_home).setOnClickListener(this);
        findViewById(R.id.tv_meun_systemsetup).setOnClickListener(this);
        findViewById(R.id.tv_meun_eventrecord).setOnClickListener(this);
        findViewById(R.id.tv_meun_info).setOnClickListener(this);
        tv_caroutside_temperature = findViewById(R.id.tv_caroutside_temperature);
        tv_carinside_temperature = findViewById(R.id.tv_carinside_temperature);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Moves the green dot to the selected page; positions other than 0 and 1 leave both dots
     * unchanged.
     */
    @Override
    public void onPageSelected(int position) {
        switch (position) {
            case 0:
                iv_dot1.setImageResource(R.mipmap.dot_green);
                iv_dot2.setImageResource(R.mipmap.dot_gray);
                break;
            case 1:
                iv_dot1.setImageResource(R.mipmap.dot_gray);
                iv_dot2.setImageResource(R.mipmap.dot_green);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Exits only on a second press within 1000 ms of the previous one: presses at t and t+800 ms
     * exit, while t and t+1500 ms just show the toast again and restart the window. System.exit
     * ends the whole process, not only this activity.
     */
    @Override
    public void onBackPressed() {
        if (lastClickTime <= 0) {
            ToastUtil.show(context, getString(R.string.toast_exit_app));
            lastClickTime = System.currentTimeMillis();
            return;
        }
        long currentime = System.currentTimeMillis();
        if (currentime - lastClickTime > 1000) {
            ToastUtil.show(context, getString(R.string.toast_exit_app));
            lastClickTime = System.currentTimeMillis();
        } else {
            System.exit(0);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_meun:
                // Opens the side menu; the home item only closes it again, since this screen is
                // home.
                drawer_layout.openDrawer(left_meun_layout);
                break;
            case R.id.button_buzzer:
                // Sends the buzzer-off command; the button is enabled only while the last
                // system-status-two response reported tweet status 1.
                sendDisableBuzzer();
                break;
            // The alarm button and the event-record menu item open the same activity, told apart
            // by the eventtype extra, 0 here and 1 below.
            case R.id.button_alarm: {
                Bundle bundle = new Bundle();
                bundle.putInt("eventtype", 0);
                startNewActivity(EventRecordAlarmActivity.class, bundle);
            }
            break;
            case R.id.tv_meun_home:
                drawer_layout.closeDrawer(left_meun_layout);
                break;
            case R.id.tv_meun_systemsetup:
                startNewActivity(SystemSetUpActivity.class);
                break;
            case R.id.tv_meun_eventrecord: {
                Bundle bundle = new Bundle();
                bundle.putInt("eventtype", 1);
                startNewActivity(EventRecordAlarmActivity.class, bundle);
            }
            break;
            case R.id.tv_meun_info:
                startNewActivity(InformationActivity.class);
                break;
        }
    }

    /**
     * Message codes posted by the timer tasks and delayed calls; only their distinctness matters
     * to the Handler.
     */
    private final static int MESSAGE_START_CONNECT_DEVICE = 1000;
    private final static int MESSAGE_RESPONSE_TIMEOUT = 1001;
    private final static int MESSAGE_START_QUERY = 1002;
    private final static int MESSAGE_START_FRESH = 10002;
    private final static int MESSAGE_START_GOBLUETOOTH = 10000;
    private final static int MESSAGE_START_QUERY_ALARM = 10001;
    /**
     * Created on the main thread without an explicit Looper, so every message is handled there;
     * timer threads and delayed steps go through it, and the BLE sends and view updates they
     * trigger happen on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "Handler message:" + msg.what);
            switch (msg.what) {
                case MESSAGE_START_CONNECT_DEVICE: {
                    startConnectDevice();
                }
                break;
                // Reached only when a login answer did not arrive within 1500 ms, because the
                // Login response removes this message; DismissDialogEvent closes the progress
                // screen.
                case MESSAGE_RESPONSE_TIMEOUT: {
                    EventBus.getDefault().post(new DismissDialogEvent(0));
                    ToastUtil.show(context, getString(R.string.toast_response_timeout));
                }
                break;
                case MESSAGE_START_QUERY: {
                    queryTemperatureUnit();
                }
                break;
                case MESSAGE_START_QUERY_ALARM: {
                    sendQueryAlarmOne();
                }
                break;
                case MESSAGE_START_FRESH: {
                    freshNavigationInfo();
                }
                break;
                case MESSAGE_START_GOBLUETOOTH: {
                    goBlueToothList();
                }
                break;
            }
        }
    };

    /**
     * Polls alarms every 5000 ms after a 500 ms delay; ticks during a firmware update post
     * nothing, so no alarm request is sent then.
     */
    private void startTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (!mainApplication.isFirmwareUpdating()) {
                    LogUtil.i(TAG, "定时任务进行....");
                    handler.sendEmptyMessage(MESSAGE_START_QUERY_ALARM);
                }
            }
        };
        timer.schedule(timerTask, 500, 5000);
    }

    /**
     * Starts the status chain 200 ms after onStart and every 1500 ms after that.
     */
    private void startQueryTimerTask() {
        querytimerTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(MESSAGE_START_QUERY);
            }
        };
        timer.schedule(querytimerTask, 200, 1500);
    }

    /**
     * Redraws the readouts every 500 ms from cached data; this period also sets the blink rate of
     * the alarm button.
     */
    private void startFreshTimerTask() {
        freshtimerTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(MESSAGE_START_FRESH);
            }
        };
        timer.schedule(freshtimerTask, 500, 500);
    }


    /**
     * 刷新导航信息
     */
    private void freshNavigationInfo() {
        // While any alarm is listed, each call flips the alarm button's selected state, so it
        // blinks with one toggle per 500 ms refresh; with no alarms it is held unselected.
        if (ProtocolConstant.Alarm_List.size() > 0) {
            button_alarm.setSelected(!button_alarm.isSelected());
        } else {
            button_alarm.setSelected(false);
        }
        // Unit 0 means Fahrenheit; any other value, including the default 1 used before a unit
        // response arrives, shows Celsius.
        int unittemp = temperatureUnit != null ? temperatureUnit.getTemperatureunit() : 1;
        // Both responses are needed: xcm16Status holds the raw readings and systemStatusTwo says
        // whether that unit is connected; if either is missing, both readouts show dashes.
        if (systemStatusTwo != null && xcm16Status != null) {
            if (unittemp == 0) {
                // A raw reading of 127 marks an unavailable value and is shown as dashes instead
                // of being converted.
                if (xcm16Status.getInsidetemperature() == 127) {
                    tv_carinside_temperature.setText("--℉");
                } else {
                    if (systemStatusTwo.isXcm16connectstatus()) {
                        // Raw values carry a +40 offset: raw 65 is 25 ℃, and 1.8 × 25 + 32 = 77 ℉.
                        // The int cast truncates toward zero, so raw 41 gives 1 ℃ and 33.8, shown
                        // as 33 ℉.
                        int inf = (int) (1.8 * (xcm16Status.getInsidetemperature() - 40) + 32);
                        tv_carinside_temperature.setText(String.format("%d℉", inf));
                    } else {
                        tv_carinside_temperature.setText("--℉");
                    }
                }
                if (xcm16Status.getOutsidetemperature() == 127) {
                    tv_caroutside_temperature.setText("--℉");
                } else {
                    if (systemStatusTwo.isXcm16connectstatus()) {
                        int outf = (int) (1.8 * (xcm16Status.getOutsidetemperature() - 40) + 32);
                        tv_caroutside_temperature.setText(String.format("%d℉", outf));
                    } else {
                        tv_caroutside_temperature.setText("--℉");
                    }
                }
            } else {
                if (xcm16Status.getInsidetemperature() == 127) {
                    tv_carinside_temperature.setText("--℃");
                } else {
                    if (systemStatusTwo.isXcm16connectstatus()) {
                        // Celsius is the raw value minus 40, so raw 30 shows -10℃ and raw 0 shows
                        // -40℃.
                        tv_carinside_temperature.setText(String.format("%d℃", xcm16Status.getInsidetemperature() - 40));
                    } else {
                        tv_carinside_temperature.setText("--℃");
                    }
                }
                if (xcm16Status.getOutsidetemperature() == 127) {
                    tv_caroutside_temperature.setText("--℃");
                } else {
                    if (systemStatusTwo.isXcm16connectstatus()) {
                        tv_caroutside_temperature.setText(String.format("%d℃", xcm16Status.getOutsidetemperature() - 40));
                    } else {
                        tv_caroutside_temperature.setText("--℃");
                    }
                }
            }
        } else {
            if (unittemp == 0) {
                tv_caroutside_temperature.setText("--℉");
                tv_carinside_temperature.setText("--℉");
            } else {
                tv_caroutside_temperature.setText("--℃");
                tv_carinside_temperature.setText("--℃");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Applied on every start so the colours follow the current preference.
        setAppTheme();
        // New refresh and query tasks are created on each start, paired with their cancellation in
        // onStop, so these two run only while the screen is visible.
        startFreshTimerTask();
        startQueryTimerTask();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The alarm task is not cancelled here and keeps polling while the screen is hidden.
        freshtimerTask.cancel();
        querytimerTask.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters before stopping the timer; Timer.cancel ends its thread, and no task may be
        // scheduled on this timer afterwards.
        EventBus.getDefault().unregister(this);
        timerTask.cancel();
        timer.cancel();
    }

    /**
     * Status 0 drops the BLE link unless a firmware update is running and stops alarm polling;
     * status 1 starts a reconnect after 1000 ms under the same condition and resumes alarm polling
     * with a new task.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectEvent(AppEvent event) {
        switch (event.getStatus()) {
            case 0: {
                if (!mainApplication.isFirmwareUpdating()) {
                    BLEProxy.getInstance().disconnect(ProtocolConstant.Connect_Device.getAddress());
                }
                // Cancelled even during a firmware update, so alarm polling stays off until status
                // 1 arrives.
                timerTask.cancel();
            }
            break;
            case 1: {
                if (!mainApplication.isFirmwareUpdating()) {
                    isreconnect = true;
                    handler.sendEmptyMessageDelayed(MESSAGE_START_CONNECT_DEVICE, 1000);
                }
                startTimerTask();
            }
            break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectEvent(ConnectEvent event) {
        // Connection changes are ignored while the app runs in the background.
        if (mainApplication.isRunInBackground()) {
            return;
        }
        // During a reconnect, any status other than 6 counts as failure: dialogs close, a toast
        // shows and the device list opens after 500 ms; status 6 during a reconnect is left alone.
        if (isreconnect) {
            if (event.getStatus() != 6) {
                EventBus.getDefault().post(new DismissDialogEvent(0));
                dismissValidationCodeDialog();
                ToastUtil.show(context, getString(R.string.toast_connectfailed));
                isreconnect = false;
                handler.sendEmptyMessageDelayed(MESSAGE_START_GOBLUETOOTH, 500);
            }
            return;
        }
        // Outside a reconnect, status 0 means the link dropped: a toast shows and a reconnect
        // starts after 1000 ms.
        if (event.getStatus() == 0) {
            ToastUtil.show(context, getString(R.string.toast_disconnect));
            isreconnect = true;
            handler.sendEmptyMessageDelayed(MESSAGE_START_CONNECT_DEVICE, 1000);
        } else if (event.getStatus() == 6) {
            if (!isreconnect) {
                BLEProxy.getInstance().disconnect(ProtocolConstant.Connect_Device.getAddress());
                isreconnect = true;
                handler.sendEmptyMessageDelayed(MESSAGE_START_CONNECT_DEVICE, 1000);
            }
        }
    }

    @Override
    public void onValidationCode(int type, String validationcode) {
        // Type 0 abandons the device and returns to the list, type 1 asks for a login with an
        // empty account, and type 2 logs in as "user" with the typed code.
        switch (type) {
            case 0: {
                BLEProxy.getInstance().disconnect(ProtocolConstant.Connect_Device.getAddress());
                dismissValidationCodeDialog();
                handler.sendEmptyMessageDelayed(MESSAGE_START_GOBLUETOOTH, 500);
            }
            break;
            case 1:
                BLEProxy.getInstance().sendEmptyAccoutLogin(ProtocolConstant.Connect_Device.getAddress());
                break;
            case 2: {
                // An empty code sends nothing and only shows a warning.
                if (TextUtils.isEmpty(validationcode)) {
                    ToastUtil.show(context, getString(R.string.toast_validationcode_empty));
                } else {
                    // Kept so the Login response can store these credentials with the device.
                    userloginpwd = validationcode;
                    RequestControlLogin requestControlLogin = new RequestControlLogin("user", validationcode);
                    BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestControlLogin.getProtocolPackage());
                    // Arms the 1500 ms timeout; the Login response removes it, otherwise the
                    // Handler closes the progress screen and shows a timeout toast.
                    handler.sendEmptyMessageDelayed(MESSAGE_RESPONSE_TIMEOUT, 1500);
                    Bundle bundle = new Bundle();
                    bundle.putString("hintmsg", getString(R.string.progress_going));
                    startNewActivity(ProgressDialogActivity.class, bundle);
                }
            }
            break;
        }
    }

    /**
     * Creates a new dialog each time; isshowdialog is set so later failure responses do not stack
     * another one.
     */
    private void showValidationCodeDialog() {
        validationCodeDialog = new ValidationCodeDialog(getActivity());
        validationCodeDialog.setValidationCodeListener(this);
        validationCodeDialog.show();
        isshowdialog = true;
    }

    /**
     * Clears isshowdialog even when no dialog was ever created, so the next failed login can open
     * one.
     */
    private void dismissValidationCodeDialog() {
        if (validationCodeDialog != null) {
            validationCodeDialog.dismiss();
        }
        isshowdialog = false;
    }

    /**
     * Starts the BLE connect to the current device and covers the screen with a progress activity;
     * the outcome arrives later as a ConnectEvent or a login response.
     */
    private void startConnectDevice() {
        BLEProxy.getInstance().connect(ProtocolConstant.Connect_Device.getAddress());
        Bundle bundle = new Bundle();
        bundle.putString("hintmsg", getString(R.string.progress_connecting));
        startNewActivity(ProgressDialogActivity.class, bundle);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveDeviceResponse(ConnectOtherDeviceEvent event) {
        // Drops the current device, clears its direct-connection flag in the database and returns
        // to the device list after 500 ms.
        BLEProxy.getInstance().disconnect(ProtocolConstant.Connect_Device.getAddress());
        DeviceDAO.updateDeviceDirectConnection(context, ProtocolConstant.Connect_Device.getAddress(), false);
        handler.sendEmptyMessageDelayed(MESSAGE_START_GOBLUETOOTH, 500);
    }

    private void goBlueToothList() {
        startNewActivityFinish(BluetoothListActivity.class);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveDeviceResponse(ResponsePackage responsePackage) {
        LogUtil.d(TAG, "收到响应");
        switch (responsePackage.getCommendType()) {
            case COMMAND_QUERY_RESPONSE_TYPE: {
                queryDeviceResponse(responsePackage);
            }
            break;
            case COMMAND_CONTROL_RESPONSE_TYPE: {
                controlDeviceResponse(responsePackage);
            }
            break;
            case COMMAND_CONFIG_RESPONSE_TYPE: {
                configDeviceResponse(responsePackage);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Each response sends the next request of its chain whether or not it succeeded, so one failed
     * step does not stall polling: alarm one, alarm two, device status; and temperature unit,
     * status one, status two, COMBI, XCM16. Device status and XCM16 end their chains.
     */
    private void queryDeviceResponse(ResponsePackage responsePackage) {
        switch (responsePackage.getOperationType()) {
            case Operation_Query_SystemAlarmOne_Type: {
                if (responsePackage.getResponseStatus() == 0) {
                    parseAlarmOne(responsePackage);
                }
                sendQueryAlarmTwo();
            }
            break;
            case Operation_Query_SystemAlarmTwo_Type: {
                if (responsePackage.getResponseStatus() == 0) {
                    parseAlarmTwo(responsePackage);
                }
                sendQueryDeviceStatus();
            }
            break;
            case Operation_Query_DeviceStatus_Type: {
                if (responsePackage.getResponseStatus() == 0) {
                    parseDeviceStatus(responsePackage);
                }
            }
            break;
            case Operation_Query_TemperatureUnit_Type: {
                if (responsePackage.getResponseStatus() == 0) {
                    displayTemperatureUnit(responsePackage);
                }
                querySystemStatusOne();
            }
            break;
            case Operation_Query_SystemStatusOne_Type: {
                // The status-one and COMBI responses are not parsed here; they only move the chain
                // on.
                querySystemStatusTwo();
            }
            break;
            case Operation_Query_SystemStatusTwo_Type: {
                if (responsePackage.getResponseStatus() == 0) {
                    displaySystemStatusTwo(responsePackage);
                }
                queryCOMBIStatus();
            }
            break;
            case Operation_Query_COMBIStatus_Type: {
                queryXCM16Status();
            }
            break;
            case Operation_Query_XCM16Status_Type: {
                if (responsePackage.getResponseStatus() == 0) {
                    displayXCM16Status(responsePackage);
                }
            }
            break;
            default:
                break;
        }
    }

    private void controlDeviceResponse(ResponsePackage responsePackage) {
        switch (responsePackage.getOperationType()) {
            case Operation_Control_EmptyLogin_Type: {
                // The empty-account login closes the progress screen; success saves the device
                // with empty credentials and ends reconnect mode, failure asks for a validation
                // code.
                EventBus.getDefault().post(new DismissDialogEvent(0));
                if (responsePackage.getResponseStatus() == 0) {
                    dismissValidationCodeDialog();
                    BLEDevice bleDevice = ProtocolConstant.Connect_Device;
                    DeviceDAO.addDevice(context, bleDevice.getName(), bleDevice.getAddress(), "", "");
                    isreconnect = false;
                } else {
                    if (!isshowdialog) {
                        showValidationCodeDialog();
                    }
                }
            }
            break;
            case Operation_Control_Login_Type: {
                EventBus.getDefault().post(new DismissDialogEvent(0));
                // Removes the pending timeout so it cannot fire after this answer has arrived.
                if (handler.hasMessages(MESSAGE_RESPONSE_TIMEOUT)) {
                    handler.removeMessages(MESSAGE_RESPONSE_TIMEOUT);
                }
                if (responsePackage.getResponseStatus() == 0) {
                    dismissValidationCodeDialog();
                    BLEDevice bleDevice = ProtocolConstant.Connect_Device;
                    // An empty userloginpwd means no code was typed in the dialog, so only the
                    // connection time is updated; otherwise the device is stored with "user" and
                    // that code.
                    if (TextUtils.isEmpty(userloginpwd)) {
                        DeviceDAO.updateDeviceConnectionTime(context, bleDevice.getAddress());
                    } else {
                        DeviceDAO.addDevice(context, bleDevice.getName(), bleDevice.getAddress(), "user", userloginpwd);
                    }
                    isreconnect = false;
                } else {
                    ToastUtil.show(context, getString(R.string.toast_validationcode_failed));
                    if (!isshowdialog) {
                        showValidationCodeDialog();
                    }
                }
            }
            break;
            case Operation_Control_Buzzer_Type: {
                // The result is only logged; the buzzer button follows the next status-two
                // response.
                if (responsePackage.getResponseStatus() == 0) {
                    LogUtil.d(TAG, "蜂鸣器关闭成功");
                } else {
                    LogUtil.d(TAG, "蜂鸣器关闭失败");
                }
            }
            break;
            default:
                break;
        }
    }

    private void configDeviceResponse(ResponsePackage responsePackage) {

    }

    /**
     * 发送报警信息查询
     */
    private void sendQueryAlarmOne() {
        // Start of the alarm chain, called by the 5 s timer; while a control command is flagged it
        // returns without sending.
        if (iscontroling) {
            LogUtil.d(TAG, "控制 queryTemperatureUnit 正在...");
            return;
        }
        RequestDataQuerySystemAlarmOne requestDataQuerySystemAlarmOne = new RequestDataQuerySystemAlarmOne();
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestDataQuerySystemAlarmOne.getProtocolPackage());
    }

    private void sendQueryAlarmTwo() {
        if (iscontroling) {
            LogUtil.d(TAG, "控制 queryTemperatureUnit 正在...");
            return;
        }
        RequestDataQuerySystemAlarmTwo requestDataQuerySystemAlarmTwo = new RequestDataQuerySystemAlarmTwo();
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestDataQuerySystemAlarmTwo.getProtocolPackage());
    }

    private void sendQueryDeviceStatus() {
        // It has no iscontroling check, unlike the other query senders, so it goes out whenever an
        // alarm-two response arrives.
        RequestDataQueryDeviceStatus requestDataQueryDeviceStatus = new RequestDataQueryDeviceStatus();
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestDataQueryDeviceStatus.getProtocolPackage());
    }

    private void queryTemperatureUnit() {
        if (iscontroling) {
            LogUtil.d(TAG, "控制 queryTemperatureUnit 正在...");
            return;
        }
        RequestDataQueryTemperatureUnit requestDataQueryTemperatureUnit = new RequestDataQueryTemperatureUnit();
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestDataQueryTemperatureUnit.getProtocolPackage());
    }

    private void querySystemStatusOne() {
        if (iscontroling) {
            LogUtil.d(TAG, "控制 querySystemStatusOne 正在...");
            return;
        }
        RequestDataQuerySystemStatusOne requestDataQuerySystemStatusOne = new RequestDataQuerySystemStatusOne();
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestDataQuerySystemStatusOne.getProtocolPackage());
    }

    private void querySystemStatusTwo() {
        if (iscontroling) {
            LogUtil.d(TAG, "控制 querySystemStatusTwo 正在...");
            return;
        }
        RequestDataQuerySystemStatusTwo requestDataQuerySystemStatusTwo = new RequestDataQuerySystemStatusTwo();
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestDataQuerySystemStatusTwo.getProtocolPackage());
    }

    private void queryXCM16Status() {
        if (iscontroling) {
            LogUtil.d(TAG, "控制 queryXCM16Status 正在...");
            return;
        }
        RequestDataQueryXCM16Status requestDataQueryXCM16Status = new RequestDataQueryXCM16Status();
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestDataQueryXCM16Status.getProtocolPackage());
    }

    private void queryCOMBIStatus() {
        if (iscontroling) {
            LogUtil.d(TAG, "控制 queryCOMBIStatus 正在...");
            return;
        }
        RequestDataQueryCOMBIStatus requestDataQueryCOMBIStatus = new RequestDataQueryCOMBIStatus();
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestDataQueryCOMBIStatus.getProtocolPackage());
    }

    private void parseAlarmOne(ResponsePackage responsePackage) {
        // Replaces the contents of the shared alarm list; parseAlarmTwo then appends, so one full
        // chain yields both parts. A null list leaves the previous contents in place.
        ResponseSystemAlarm responseSystemAlarm = new ResponseSystemAlarm();
        responseSystemAlarm.parseResponsePackage(responsePackage);
        if (responseSystemAlarm.getAlarmlists() != null) {
            ProtocolConstant.Alarm_List.clear();
            ProtocolConstant.Alarm_List.addAll(responseSystemAlarm.getAlarmlists());
        }
    }

    private void parseAlarmTwo(ResponsePackage responsePackage) {
        ResponseSystemAlarm responseSystemAlarm = new ResponseSystemAlarm();
        responseSystemAlarm.parseResponsePackage(responsePackage);
        // Appends to whatever parseAlarmOne left, so it relies on running after that step of the
        // same chain.
        if (responseSystemAlarm.getAlarmlists() != null) {
            ProtocolConstant.Alarm_List.addAll(responseSystemAlarm.getAlarmlists());
        }
    }

    private void parseDeviceStatus(ResponsePackage responsePackage) {
        ResponseDeviceStatus responseDeviceStatus = new ResponseDeviceStatus();
        responseDeviceStatus.parseResponsePackage(responsePackage);
        // The parsed device status is stored on the application object rather than in a field of
        // this activity.
        mainApplication.setDeviceStatus(responseDeviceStatus);
    }

    private void displayTemperatureUnit(ResponsePackage responsePackage) {
        ResponseTemperatureUnit responseTemperatureUnit = new ResponseTemperatureUnit();
        responseTemperatureUnit.parseResponsePackage(responsePackage);
        // Only caches the parsed unit; the screen shows it at the next 500 ms refresh.
        temperatureUnit = responseTemperatureUnit;
    }

    private void displaySystemStatusTwo(ResponsePackage responsePackage) {
        ResponseSystemStatusTwo responseSystemStatusTwo = new ResponseSystemStatusTwo();
        responseSystemStatusTwo.parseResponsePackage(responsePackage);
        // Caches the status for the temperature readouts and enables the buzzer button only when
        // tweet status is 1.
        systemStatusTwo = responseSystemStatusTwo;
        button_buzzer.setEnabled(responseSystemStatusTwo.getTweetstatus() == 1);
    }

    private void displayXCM16Status(ResponsePackage responsePackage) {
        ResponseXCM16Status responseXCM16Status = new ResponseXCM16Status();
        responseXCM16Status.parseResponsePackage(responsePackage);
        // Only caches the readings; freshNavigationInfo converts and shows them.
        xcm16Status = responseXCM16Status;
    }

    private void sendDisableBuzzer() {
        // Sends the buzzer control request with a single data byte 0x00; the reply is handled
        // under Operation_Control_Buzzer_Type.
        byte[] datacontent = {0x00};
        RequestControlDevice requestControlDevice = new RequestControlDevice("FFFF", ProtocolConstant.Device_ID, "0110", datacontent, UserOperationTypeEnum.Operation_Control_Buzzer_Type);
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestControlDevice.getProtocolPackage());
    }
}
