/*
 * Shows the battery settings read from the connected device and lets the user change them over
 * BLE. While the screen is started, a timer asks the device for its system config every 1.5
 * seconds. Each successful query response that arrives through EventBus replaces systemConfig and
 * refreshes the six value labels. Tapping a row opens a list or input dialog prefilled from
 * systemConfig; the dialog callback checks the entry, packs it into bytes, sends a config request,
 * shows a progress indicator and posts a 1.5 second timeout message. A matching config response
 * cancels that timeout, reports success or failure and, on success, closes the dialog.
 */
package com.zenvedex.regomii.jh.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.zenvedex.netprotocol.BLEProxy;
import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.netprotocol.request.config.RequestConfigDevice;
import com.zenvedex.netprotocol.request.query.RequestDataQuerySystemConfig;
import com.zenvedex.netprotocol.response.ResponsePackage;
import com.zenvedex.netprotocol.response.ResponseSystemConfig;
import com.zenvedex.regomii.jh.R;
import com.zenvedex.regomii.jh.utils.PreferencesUtil;
import com.zenvedex.regomii.jh.utils.ProgressUtil;
import com.zenvedex.regomii.jh.utils.ToastUtil;
import com.zenvedex.regomii.jh.view.ListSingleSelectDialog;
import com.zenvedex.regomii.jh.view.SingleInputDialog;
import com.zenvedex.utils.ByteUtil;
import com.zenvedex.utils.LogUtil;
import com.zenvedex.utils.ScreenUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as click listener for its own rows and as the callback for both dialog kinds, so every user
 * action comes back into this class.
 */
public class BatterySetUpActivity extends BaseActivity implements View.OnClickListener,
        SingleInputDialog.OnSingleInputListener,
        ListSingleSelectDialog.OnListSingleSelectListener {
    /**
     * Display names indexed directly by the device's battery type code. Used for the type label
     * and for the LFP check that widens the charge rate limit.
     */
    private String[] batterytypes;
    /**
     * Names offered in the type picker; their positions 0 to 3 map to device codes 0, 1, 5 and 7
     * in updateBatteryType and onListSingleSelect.
     */
    private String[] selectbatterytypes;
    /**
     * Last successfully parsed config. It stays null until the first query response with status 0,
     * which keeps onClick from opening any editor before then.
     */
    private ResponseSystemConfig systemConfig;
    /**
     * Copy of selectbatterytypes as a list, filled only in onCreate and handed to the type picker
     * each time it opens.
     */
    private List<String> batterytypelist = new ArrayList<>();

    private TextView tv_batterytype;
    private TextView tv_batterycapacity;
    private TextView tv_chargerate;
    private TextView tv_lowvoltage;
    private TextView tv_constantvoltage;
    private TextView tv_floatvoltage;

    /**
     * Bounds for the low voltage input. They are reset and scaled by updateBatterylowVoltage each
     * time its dialog opens, then read by onSingleInput case 104, so the dialog must be opened
     * before its input is checked.
     */
    private double lowvoltage = 10.5;
    private double highvoltage = 12.0;

    /**
     * Constant charge voltage bounds, kept the same way by updateBatteryConstantVoltage for
     * onSingleInput case 105.
     */
    private double constantlowvoltage = 14.0;
    private double constanthighvoltage = 15.2;

    /**
     * Float charge voltage bounds, kept by updateBatteryFloatVoltage for onSingleInput case 106.
     */
    private double floatlowvoltage = 13.2;
    private double floathighvoltage = 14.0;

    /**
     * One timer serves the whole activity and is cancelled only in onDestroy; each onStart
     * schedules a fresh task on it.
     */
    private Timer timer = new Timer();
    private TimerTask timerTask;

    /**
     * At most one input dialog and one select dialog are held; each opener dismisses the previous
     * one before building a new one.
     */
    private SingleInputDialog singleInputDialog;
    private ListSingleSelectDialog singleSelectDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_set_up);
        batterytypes = resources.getStringArray(R.array.batterytype);
        selectbatterytypes = resources.getStringArray(R.array.selectbatterytypes);
        for (String type : selectbatterytypes) {
            batterytypelist.add(type);
        }

        initView();
    }

    /**
     * Routes the back button and all six setting rows to onClick, and keeps the value labels that
     * showSystemConfig fills.
     */
    private void initView() {
        findViewById(R.id.button_back).setOnClickListener(this);
        findViewById(R.id.batterytype_layout).setOnClickListener(this);
        findViewById(R.id.batterycapacity_layout).setOnClickListener(this);
        findViewById(R.id.chargerate_layout).setOnClickListener(this);
        findViewById(R.id.lowvoltage_layout).setOnClickListener(this);
        findViewById(R.id.constantvoltage_layout).setOnClickListener(this);
        findViewById(R.id.floatvoltage_layout).setOnClickListener(this);

        tv_batterytype = findViewById(R.id.tv_batterytype);
        tv_batterycapacity = findViewById(R.id.tv_batterycapacity);
        tv_chargerate = findViewById(R.id.tv_chargerate);
        tv_lowvoltage = findViewById(R.id.tv_lowvoltage);
        tv_constantvoltage = findViewById(R.id.tv_constantvoltage);
        tv_floatvoltage = findViewById(R.id.tv_floatvoltage);
    }

    /**
     * Theme 0 selects the dark palette (black background, white text, black row selectors); any
     * other stored value gives the light palette. It runs from onStart, so a theme changed
     * elsewhere is applied when this screen comes back.
     */
    private void setAppTheme() {
        int appTheme = PreferencesUtil.getAppTheme(context);
        if (appTheme == 0) {
            findViewById(R.id.container_layout).setBackgroundColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_navtitle)).setTextColor(resources.getColor(R.color.colorWhite));
            findViewById(R.id.batterytype_layout).setBackground(resources.getDrawable(R.drawable.control_bg_black_selector));
            findViewById(R.id.batterycapacity_layout).setBackground(resources.getDrawable(R.drawable.control_bg_black_selector));
            findViewById(R.id.chargerate_layout).setBackground(resources.getDrawable(R.drawable.control_bg_black_selector));
            findViewById(R.id.lowvoltage_layout).setBackground(resources.getDrawable(R.drawable.control_bg_black_selector));
            findViewById(R.id.constantvoltage_layout).setBackground(resources.getDrawable(R.drawable.control_bg_black_selector));
            findViewById(R.id.floatvoltage_layout).setBackground(resources.getDrawable(R.drawable.control_bg_black_selector));

            ((TextView) findViewById(R.id.tv_battery_title)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_batterytype)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_batterytype_title)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_batterycapacity)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_batterycapacity_title)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_chargerate)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_chargerate_title)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_lowvoltage)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_lowvoltage_title)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_constantvoltage)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_constantvoltage_title)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_floatvoltage)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_floatvoltage_title)).setTextColor(resources.getColor(R.color.colorWhite));
        } else {
            findViewById(R.id.container_layout).setBackgroundColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_navtitle)).setTextColor(resources.getColor(R.color.colorBlack));
            findViewById(R.id.batterytype_layout).setBackground(resources.getDrawable(R.drawable.control_bg_white_selector));
            findViewById(R.id.batterycapacity_layout).setBackground(resources.getDrawable(R.drawable.control_bg_white_selector));
            findViewById(R.id.chargerate_layout).setBackground(resources.getDrawable(R.drawable.control_bg_white_selector));
            findViewById(R.id.lowvoltage_layout).setBackground(resources.getDrawable(R.drawable.control_bg_white_selector));
            findViewById(R.id.constantvoltage_layout).setBackground(resources.getDrawable(R.drawable.control_bg_white_selector));
            findViewById(R.id.floatvoltage_layout).setBackground(resources.getDrawable(R.drawable.control_bg_white_selector));

            ((TextView) findViewById(R.id.tv_battery_title)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_batterytype)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_batterytype_title)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_batterycapacity)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_batterycapacity_title)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_chargerate)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_chargerate_title)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_lowvoltage)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_lowvoltage_title)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_constantvoltage)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_constantvoltage_title)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_floatvoltage)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_floatvoltage_title)).setTextColor(resources.getColor(R.color.colorBlack));
        }
    }

    /**
     * Back always works; each other row opens the editor for one setting.
     */
    @Override
    public void onClick(View v) {
        // Editing needs the values from the last config response. Until one arrives, the rows do
        // nothing.
        if (systemConfig == null && v.getId() != R.id.button_back)
            return;
        switch (v.getId()) {
            case R.id.button_back:
                dismissActivity();
                break;
            case R.id.batterytype_layout:
                updateBatteryType();
                break;
            case R.id.batterycapacity_layout:
                updateBatteryCapacity();
                break;
            case R.id.chargerate_layout:
                updateBatteryChargeRate();
                break;
            case R.id.lowvoltage_layout:
                updateBatterylowVoltage();
                break;
            case R.id.constantvoltage_layout:
                updateBatteryConstantVoltage();
                break;
            case R.id.floatvoltage_layout:
                updateBatteryFloatVoltage();
                break;
        }
    }

    /**
     * A TimerTask cannot be scheduled again once cancelled, so a new one is built on every start.
     * The task runs on the timer's background thread and only posts message 1001, leaving the
     * query itself to the handler. The first run comes after 500 ms, then one every 1500 ms.
     */
    private void startTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                LogUtil.i(TAG, "定时任务进行....");
                handler.sendEmptyMessage(1001);
            }
        };
        timer.schedule(timerTask, 500L, 1500L);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Polling and event delivery start here and end in onStop, so queries are sent and
        // responses handled only while the screen is visible.
        setAppTheme();
        startTimerTask();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops polling without cancelling the timer, which startTimerTask reuses on the next
        // onStart.
        timerTask.cancel();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the timer's thread; no task is scheduled on it after this.
        timer.cancel();
    }

    /**
     * 接收事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveDeviceResponse(ResponsePackage rp) {
        LogUtil.d(TAG, "收到响应");
        // Dispatches each response by command type. ThreadMode.MAIN delivers it on the main
        // thread, so the methods below may update views and dialogs directly.
        switch (rp.getCommendType()) {
            case COMMAND_CONTROL_RESPONSE_TYPE:
                controlDeviceResponse(rp);
                break;
            case COMMAND_QUERY_RESPONSE_TYPE:
                queryDeviceResponse(rp);
                break;
            case COMMAND_CONFIG_RESPONSE_TYPE:
                configDeviceResponse(rp);
                break;
        }
    }

    /**
     * Handler bound to the thread that constructs the activity, so both the timer's poll request
     * and the delayed timeout are handled there. Message 1001 sends a config query. Message 1000
     * fires only if no config response removed it within 1.5 seconds; it then closes the progress
     * indicator and shows a timeout toast.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "Handler message:" + msg.what);
            switch (msg.what) {
                /** 定时查询系统配置 */
                case 1001:
                    querySystemConfig();
                    break;
                /** 配置响应超时 */
                case 1000:
                    ProgressUtil.dismissProgress();
                    ToastUtil.show(context, getString(R.string.toast_response_timeout));
                    break;
            }
        }
    };

    private void controlDeviceResponse(ResponsePackage rp) {

    }

    /**
     * Only a successful system config query changes the screen; responses with a non-zero status
     * are ignored and the previous values stay shown.
     */
    private void queryDeviceResponse(ResponsePackage rp) {
        switch (rp.getOperationType()) {
            case Operation_Query_SystemConfig_Type :
                if( rp.getResponseStatus() == 0) {
                    showSystemConfig(rp);
                }
                break;
        }
    }

    /**
     * Both branches first remove the pending timeout so it cannot fire after the answer, then
     * close the progress indicator. On status 0 the dialog that sent the value is closed. On
     * failure it stays open so the user can correct the value and retry. Battery type uses the
     * select dialog; the five numeric settings use the input dialog.
     */
    private void configDeviceResponse(ResponsePackage rp) {
        switch (rp.getOperationType()) {
            case  Operation_Config_BatteryType_Type:
                if(handler.hasMessages(1000)) {
                    handler.removeMessages(1000);
                }
                ProgressUtil.dismissProgress();
                if(rp.getResponseStatus() == 0) {
                    ToastUtil.show(context, getString(R.string.toast_response_successful));
                    if(singleSelectDialog != null) {
                        singleSelectDialog.dismiss();
                        singleSelectDialog = null;
                    }
                } else {
                    ToastUtil.show(context, getString(R.string.toast_response_failed));
                }
                break;
            case Operation_Config_BatteryCapacity_Type:
            case Operation_Config_BatteryChargeRate_Type:
            case Operation_Config_BatteryLowVoltage_Type:
            case Operation_Config_BatteryConstantVoltage_Type:
            case Operation_Config_BatteryFloatVoltage_Type:
                if(handler.hasMessages(1000)) {
                    handler.removeMessages(1000);
                }
                ProgressUtil.dismissProgress();
                if(rp.getResponseStatus() == 0) {
                    ToastUtil.show(context, getString(R.string.toast_response_successful));
                    if(singleInputDialog != null) {
                        singleInputDialog.dismiss();
                        singleInputDialog = null;
                    }
                } else {
                    ToastUtil.show(context, getString(R.string.toast_response_failed));
                }
                break;
        }
    }

    /**
     * Sent on every poll tick to the device address held in ProtocolConstant.Connect_Device. The
     * answer comes back asynchronously through onReceiveDeviceResponse.
     */
    private void querySystemConfig() {
        RequestDataQuerySystemConfig requestPackage = new RequestDataQuerySystemConfig();
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(),requestPackage.getProtocolPackage());
    }

    private void showSystemConfig(ResponsePackage rp) {
        // The response is parsed into a new object before it replaces the field; this local
        // shadows systemConfig until that assignment.
        ResponseSystemConfig systemConfig = new ResponseSystemConfig();
        systemConfig.parseResponsePackage(rp);

        this.systemConfig = systemConfig;
        // Raw values are scaled for display. Charge rate is in hundredths of C, so 25 shows as
        // 0.25C. Voltages are in tenths of a volt, so 265 shows as 26.5V. Capacity is shown as is,
        // for example 200AH.
        tv_batterytype.setText(batterytypes[this.systemConfig.getBatterytype()]);
        tv_batterycapacity.setText(String.format("%dAH",this.systemConfig.getBatterycapacity()));
        tv_chargerate.setText(String.format("%.2fC",this.systemConfig.getMaxchargingrate() / 100.0));
        tv_lowvoltage.setText(String.format("%.1fV",this.systemConfig.getDcinputlowvoltageprotectionpoint() / 10.0));
        tv_constantvoltage.setText(String.format("%.1fV",this.systemConfig.getConstantvoltagechargingvoltage() / 10.0));
        tv_floatvoltage.setText(String.format("%.1fV",this.systemConfig.getFloatingchargevoltage() / 10.0));

    }


    /**
     * Opens the type picker with the current type preselected, converting the device code to a
     * list position.
     */
    private void updateBatteryType() {
        if(singleSelectDialog != null) {
            singleSelectDialog.dismiss();
            singleSelectDialog = null;
        }


        // Device codes 0, 1, 5 and 7 become positions 0 to 3, so code 5 preselects row 2. Any
        // other code leaves index at -1 when it is passed to the dialog.
        int index = -1;
        switch (systemConfig.getBatterytype()) {
            case 0:
                index = 0;
                break;
            case 1:
                index = 1;
                break;
            case 5:
                index = 2;
                break;
            case 7:
                index = 3;
                break;
        }

        // 101 identifies this dialog in onListSingleSelect.
        singleSelectDialog = new ListSingleSelectDialog(getActivity(), 101,
                getString(R.string.title_battery_type));
        singleSelectDialog.setDataList(batterytypelist, index);
        singleSelectDialog.setHeight(ScreenUtil.dip2px(context, 185));
        singleSelectDialog.setOnListSingleSelectListener(this);
        singleSelectDialog.show();

    }


    /**
     * Opens the capacity editor prefilled with the current capacity. The hint states the 50 to
     * 3000 range with step 1 that onSingleInput enforces.
     */
    private void updateBatteryCapacity() {
        if(singleInputDialog != null) {
            singleInputDialog.dismiss();
            singleInputDialog = null;
        }

        singleInputDialog = new SingleInputDialog(getActivity(), 102);
        singleInputDialog.setTitle(getString(R.string.title_battery_capacity));
        singleInputDialog.setHint(String.format("%s:%d-%d,%s:%d",getString(R.string.hint_inputrange),50,3000,getString(R.string.hint_inputstrp),1));
        singleInputDialog.setUnit("AH");

        int batterycapacity = systemConfig.getBatterycapacity();
        singleInputDialog.setDefaultData(String.valueOf(batterycapacity));
        singleInputDialog.setOnSingleInputListener(this);
        singleInputDialog.show();
    }

    private void updateBatteryChargeRate() {
        if(singleInputDialog != null) {
            singleInputDialog.dismiss();
            singleInputDialog = null;
        }

        // Maximum rate is 0.3C unless the current type's display name is exactly LFP, which allows
        // up to 1.0C. onSingleInput repeats this test when checking the entry.
        double chargeratemax = 0.3;
        if(batterytypes[systemConfig.getBatterytype()].equals("LFP")) {
            chargeratemax = 1.0;
        }

        singleInputDialog = new SingleInputDialog(getActivity(), 103);
        singleInputDialog.setTitle(getString(R.string.title_battery_chargerate));
        singleInputDialog.setHint(String.format("%s:%.2f-%.2f,%s:%.2f",getString(R.string.hint_inputrange),0.1,chargeratemax,getString(R.string.hint_inputstrp),0.01));
        singleInputDialog.setUnit("C");

        double chargerate = systemConfig.getMaxchargingrate();
        // Prefills the device value, which is in hundredths, as a C rate; 30 becomes 0.30.
        singleInputDialog.setDefaultData(String.format("%.2f",chargerate / 100.0));
        singleInputDialog.setOnSingleInputListener(this);
        singleInputDialog.show();
    }

    private void updateBatterylowVoltage() {
        if(singleInputDialog != null) {
            singleInputDialog.dismiss();
            singleInputDialog = null;
        }

        // 以12V范围为基准，按额定电压重新计算
        lowvoltage = 10.5;
        highvoltage = 12.0;
        // A rated voltage of 24 doubles the 12V bounds and 48 quadruples them, giving 21.0-24.0
        // and 42.0-48.0. Any other value keeps 10.5-12.0.
        int rateVoltage = systemConfig.getBatteryratevoltage();
        switch (rateVoltage) {
            case 24:
                lowvoltage  = lowvoltage  * 2;
                highvoltage = highvoltage * 2;
                break;
            case 48:
                lowvoltage  = lowvoltage  * 4;
                highvoltage = highvoltage * 4;
                break;
        }

        singleInputDialog = new SingleInputDialog(getActivity(), 104);
        singleInputDialog.setTitle(getString(R.string.title_battery_lowvoltage));
        singleInputDialog.setHint(String.format("%s:%.1f-%.1f,%s:%.1f",getString(R.string.hint_inputrange),lowvoltage,highvoltage,getString(R.string.hint_inputstrp),0.1));
        singleInputDialog.setUnit("V");

        double lowvoltagepoint = systemConfig.getDcinputlowvoltageprotectionpoint();
        // Prefills the current protection point converted from tenths of a volt; 105 becomes 10.5.
        singleInputDialog.setDefaultData(String.format("%.1f",lowvoltagepoint / 10.0));
        singleInputDialog.setOnSingleInputListener(this);
        singleInputDialog.show();
    }

    private void updateBatteryConstantVoltage() {
        if(singleInputDialog != null) {
            singleInputDialog.dismiss();
            singleInputDialog = null;
        }

        // 以12V范围为基准，按额定电压重新计算
        constantlowvoltage = 14.0;
        constanthighvoltage = 15.2;
        // With 24 the range becomes 28.0-30.4 and with 48 it becomes 56.0-60.8; other rated
        // voltages keep 14.0-15.2.
        int rateVoltage = systemConfig.getBatteryratevoltage();
        switch (rateVoltage) {
            case 24:
                constantlowvoltage = constantlowvoltage * 2;
                constanthighvoltage = constanthighvoltage * 2;
                break;
            case 48:
                constantlowvoltage = constantlowvoltage * 4;
                constanthighvoltage = constanthighvoltage * 4;
                break;
        }

        singleInputDialog = new SingleInputDialog(getActivity(), 105);
        singleInputDialog.setTitle(getString(R.string.title_battery_contantcharge));
        singleInputDialog.setHint(String.format("%s:%.1f-%.1f,%s:%.1f",getString(R.string.hint_inputrange),constantlowvoltage,constanthighvoltage,getString(R.string.hint_inputstrp),0.1));
        singleInputDialog.setUnit("V");

        double cvc = systemConfig.getConstantvoltagechargingvoltage();
        // Prefills the current constant charge voltage from tenths of a volt; 288 becomes 28.8.
        singleInputDialog.setDefaultData(String.format("%.1f",cvc / 10.0));
        singleInputDialog.setOnSingleInputListener(this);
        singleInputDialog.show();
    }

    private void updateBatteryFloatVoltage() {
        if(singleInputDialog != null) {
            singleInputDialog.dismiss();
            singleInputDialog = null;
        }

        // 以12V范围为基准，按额定电压重新计算
        floatlowvoltage = 13.2;
        floathighvoltage = 14.0;
        // With 24 the range becomes 26.4-28.0 and with 48 it becomes 52.8-56.0; other rated
        // voltages keep 13.2-14.0.
        int rateVoltage = systemConfig.getBatteryratevoltage();
        switch (rateVoltage) {
            case 24:
                floatlowvoltage = floatlowvoltage * 2;
                floathighvoltage = floathighvoltage * 2;
                break;
            case 48:
                floatlowvoltage = floatlowvoltage * 4;
                floathighvoltage = floathighvoltage * 4;
                break;
        }


        singleInputDialog = new SingleInputDialog(getActivity(), 106);
        singleInputDialog.setTitle(getString(R.string.title_battery_floatcharge));
        singleInputDialog.setHint(String.format("%s:%.1f-%.1f,%s:%.1f",getString(R.string.hint_inputrange),floatlowvoltage,floathighvoltage,getString(R.string.hint_inputstrp),0.1));
        singleInputDialog.setUnit("V");

        double fcv = systemConfig.getFloatingchargevoltage();
        // Prefills the current float voltage from tenths of a volt; 136 becomes 13.6.
        singleInputDialog.setDefaultData(String.format("%.1f",fcv / 10.0));
        singleInputDialog.setOnSingleInputListener(this);
        singleInputDialog.show();
    }


    @Override
    public void onListSingleSelect(int dialogId, int selectedId) {
        // A selectedId of -1 means the picker was closed without a choice, so the dialog is
        // dropped and nothing is sent.
        if(selectedId == -1 ) {
            if(singleSelectDialog != null) {
                singleSelectDialog.dismiss();
                singleSelectDialog = null;
            }
            return;
        }


        // Only the battery type picker (101) sends anything. The chosen row is mapped back to the
        // device code and sent as a single byte; row 3 sends 7.
        if(101 == dialogId) {
            int typecode = 0;
            switch (selectedId) {
                case 0:
                    typecode = 0;
                    break;
                case 1:
                    typecode = 1;
                    break;
                case 2:
                    typecode = 5;
                    break;
                case 3:
                    typecode = 7;
                    break;
            }

            byte[] data = new byte[1];
            data[0] = (byte) typecode;
            RequestConfigDevice requestConfigDevice = new RequestConfigDevice("FFFF",
                    ProtocolConstant.Device_ID,"000B", data, UserOperationTypeEnum.Operation_Config_BatteryType_Type);
            BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(),requestConfigDevice.getProtocolPackage());

            // The progress indicator stays up until configDeviceResponse removes the 1000 message,
            // or until that message fires after 1.5 seconds and reports a timeout.
            ProgressUtil.showProgress(getActivity(), getString(R.string.progress_going));
            handler.sendEmptyMessageDelayed(1000, 1500L);
        }
    }

    @Override
    public void onSingleInput(int dialogId, int operationId, String data) {
        // An operationId of 0 closes the dialog without sending. Otherwise each dialog id first
        // checks the text with a pattern, so parsing sees only digits and an optional fraction,
        // then checks the range. Any failure shows the same toast and leaves the dialog open for
        // another try.
        if(operationId == 0) {
            if(singleInputDialog != null) {
                singleInputDialog.dismiss();
                singleInputDialog = null;
            }
            return;
        }

        switch (dialogId) {
            case 102:
                // Whole numbers only, so an empty string or 100.5 is rejected before parsing.
                if(!data.matches("\\d+")) {
                    ToastUtil.show(context, getString(R.string.toast_input_value));
                    return;
                }

                int batterycapacity = Integer.parseInt(data);
                if(batterycapacity < 50 || batterycapacity > 3000) {
                    ToastUtil.show(context, getString(R.string.toast_input_value));
                    return;
                }

                // The 50-3000 range fits in a short and is sent as two bytes, for example 200.
                byte[] bdata1 = ByteUtil.short2bytes((short) batterycapacity);
                RequestConfigDevice requestConfigDevice1 = new RequestConfigDevice("FFFF",
                        ProtocolConstant.Device_ID,"000C", bdata1, UserOperationTypeEnum.Operation_Config_BatteryCapacity_Type);
                BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(),requestConfigDevice1.getProtocolPackage());
                ProgressUtil.showProgress(getActivity(), getString(R.string.progress_going));
                handler.sendEmptyMessageDelayed(1000, 1500L);
                break;
            case 103:
                // Up to two decimals: 0.25 passes, while .25 and 0.255 do not.
                if(!data.matches("\\d+(\\.\\d{1,2})?")) {
                    ToastUtil.show(context, getString(R.string.toast_input_value));
                    return;
                }
                double chargerate = Double.parseDouble(data);
                double chargeratemax = 0.3;
                if(batterytypes[systemConfig.getBatterytype()].equals("LFP")) {
                    chargeratemax = 1.0;
                }

                // For example, 0.5 is accepted only when the current type is LFP, and 0.05 is
                // always rejected.
                if(chargerate < 0.1 || chargerate > chargeratemax ) {
                    ToastUtil.show(context, getString(R.string.toast_input_value));
                    return;
                }


                byte[] bdata2 = new byte[1];
                // Sent in hundredths as one byte; 0.25 becomes 25 and the 1.0 maximum becomes 100.
                bdata2[0] = (byte) Math.round(Float.parseFloat(data) * 100);
                RequestConfigDevice requestConfigDevice2 = new RequestConfigDevice("FFFF",
                        ProtocolConstant.Device_ID,"0015", bdata2, UserOperationTypeEnum.Operation_Config_BatteryChargeRate_Type);
                BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(),requestConfigDevice2.getProtocolPackage());
                ProgressUtil.showProgress(getActivity(), getString(R.string.progress_going));
                handler.sendEmptyMessageDelayed(1000, 1500L);
                break;
            case 104:
                // At most one decimal, matching the 0.1 step in the hint.
                if(!data.matches("\\d+(\\.\\d)?")) {
                    ToastUtil.show(context, getString(R.string.toast_input_value));
                    return;
                }
                double lv = Double.parseDouble(data);
                // Uses the bounds set when updateBatterylowVoltage opened this dialog, for example
                // 21.0-24.0 for a 24V battery.
                if(lv < lowvoltage || lv > highvoltage ) {
                    ToastUtil.show(context, getString(R.string.toast_input_value));
                    return;
                }

                // Converted back to tenths of a volt in two bytes, the unit showSystemConfig
                // divides by; 22.5 becomes 225.
                byte[] bdata3 = ByteUtil.short2bytes((short) (lv * 10));
                RequestConfigDevice requestConfigDevice3 = new RequestConfigDevice("FFFF",
                        ProtocolConstant.Device_ID,"000D", bdata3, UserOperationTypeEnum.Operation_Config_BatteryLowVoltage_Type);
                BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(),requestConfigDevice3.getProtocolPackage());
                ProgressUtil.showProgress(getActivity(), getString(R.string.progress_going));
                handler.sendEmptyMessageDelayed(1000, 1500L);

                break;
            case 105:
                if(!data.matches("\\d+(\\.\\d)?")) {
                    ToastUtil.show(context, getString(R.string.toast_input_value));
                    return;
                }
                double cv = Double.parseDouble(data);
                // Uses the bounds set when updateBatteryConstantVoltage opened this dialog, for
                // example 56.0-60.8 for a 48V battery.
                if(cv < constantlowvoltage || cv > constanthighvoltage ) {
                    ToastUtil.show(context, getString(R.string.toast_input_value));
                    return;
                }

                // Sent in tenths of a volt as two bytes; 29.5 becomes 295.
                byte[] bdata4 = ByteUtil.short2bytes((short) (cv * 10));
                RequestConfigDevice requestConfigDevice4 = new RequestConfigDevice("FFFF",
                        ProtocolConstant.Device_ID,"0016", bdata4, UserOperationTypeEnum.Operation_Config_BatteryConstantVoltage_Type);
                BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(),requestConfigDevice4.getProtocolPackage());
                ProgressUtil.showProgress(getActivity(), getString(R.string.progress_going));
                handler.sendEmptyMessageDelayed(1000, 1500L);
                break;
            case 106:
                if(!data.matches("\\d+(\\.\\d)?")) {
                    ToastUtil.show(context, getString(R.string.toast_input_value));
                    return;
                }
                double fv = Double.parseDouble(data);
                // Uses the bounds set when updateBatteryFloatVoltage opened this dialog, for
                // example 13.2-14.0 for a 12V battery.
                if(fv < floatlowvoltage || fv > floathighvoltage ) {
                    ToastUtil.show(context, getString(R.string.toast_input_value));
                    return;
                }

                // Sent in tenths of a volt as two bytes; 54.0 becomes 540.
                byte[] bdata5 = ByteUtil.short2bytes((short) (fv * 10));
                RequestConfigDevice requestConfigDevice5 = new RequestConfigDevice("FFFF",
                        ProtocolConstant.Device_ID,"0018", bdata5, UserOperationTypeEnum.Operation_Config_BatteryFloatVoltage_Type);
                BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(),requestConfigDevice5.getProtocolPackage());
                ProgressUtil.showProgress(getActivity(), getString(R.string.progress_going));
                handler.sendEmptyMessageDelayed(1000, 1500L);
                break;
        }


    }
}
