/*
 * Shows a BLE device's system settings and lets the user change them: date format, time format,
 * clock, temperature unit, standby time and factory reset. While the screen is started, a Timer
 * posts message 1001 every 1.5 s and the handler sends a system-config query. Each config response
 * then triggers a date-time query. Responses arrive through EventBus on the main thread and are
 * parsed into systemConfig and systemDateTime, which refresh the views. Edits go through dialogs
 * whose callbacks send a RequestConfigDevice, show progress and post a 1500 ms timeout message
 * 1000, which the matching config response removes. onStart registers and starts polling, onStop
 * undoes both, and onDestroy stops the Timer.
 */
package com.zenvedex.regomii.jh.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvedex.netprotocol.BLEProxy;
import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.netprotocol.request.config.RequestConfigDevice;
import com.zenvedex.netprotocol.request.query.RequestDataQuerySystemConfig;
import com.zenvedex.netprotocol.request.query.RequestDataQuerySystemDateTime;
import com.zenvedex.netprotocol.response.ResponsePackage;
import com.zenvedex.netprotocol.response.ResponseSystemConfig;
import com.zenvedex.netprotocol.response.ResponseSystemDateTime;
import com.zenvedex.regomii.jh.R;
import com.zenvedex.regomii.jh.utils.PreferencesUtil;
import com.zenvedex.regomii.jh.utils.ProgressUtil;
import com.zenvedex.regomii.jh.utils.ToastUtil;
import com.zenvedex.regomii.jh.view.ListSingleSelectDialog;
import com.zenvedex.regomii.jh.view.PromptDialog;
import com.zenvedex.regomii.jh.view.SingleInputDialog;
import com.zenvedex.utils.ByteUtil;
import com.zenvedex.utils.DateTimeUtil;
import com.zenvedex.utils.LogUtil;
import com.zenvedex.utils.ScreenUtil;
import com.zenvedex.widget.datepicker.CustomDatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 系统设置
 */
public class SystemSetUpActivity extends BaseActivity implements CustomDatePicker.Callback,
        View.OnClickListener,SingleInputDialog.OnSingleInputListener,
        ListSingleSelectDialog.OnListSingleSelectListener, PromptDialog.OnPromptListener {

    /**
     * 温度单位列表
     */
    private List<String> temperatuerunitlist = new ArrayList<>();
    /**
     * 时间格式列表
     */
    private List<String> timeformatlist = new ArrayList<>();
    /**
     * 日期格式列表
     */
    private List<String> dateformatlist = new ArrayList<>();

    /**
     * Display labels indexed directly by the device's temperature-unit and time-format codes in
     * showSystemConfig. They differ from the selection lists above, whose index maps to the device
     * code as 1 minus the index.
     */
    private String[] temperatuerunitarr;
    private String[] timeformatarr;

    /**
     * 时间选择
     */
    private CustomDatePicker datePickerDialog;
    /**
     * 单选列表对话框
     */
    private ListSingleSelectDialog singleSelectDialog;
    /**
     * 提示对话框
     */
    private PromptDialog promptDialog;

    /**
     * 待机时间设置对话框
     */
    private SingleInputDialog singleInputDialog;
    /**
     * Views cached by initView and rewritten on every successful poll by showSystemConfig and
     * showSystemDateTime.
     */
    private TextView tv_datetime;
    private TextView tv_temperatureunit;
    private LinearLayout standbytime_layout;
    private ImageButton imageButton_never;
    private TextView tv_standbytime;
    private ImageView iv_standbytime_arrow;
    private TextView tv_dateformat;
    private TextView tv_timeformat;


    /**
     * One Timer per activity instance. onStop cancels only the current task, while onDestroy
     * cancels the Timer itself, after which it can schedule nothing more.
     */
    private Timer timer = new Timer();
    /**
     * Rebuilt on every onStart, because a TimerTask that has been cancelled cannot be scheduled
     * again.
     */
    private TimerTask timerTask;
    /**
     * 系统配置参数
     */
    private ResponseSystemConfig systemConfig;
    /**
     * 系统当前时间
     */
    private ResponseSystemDateTime systemDateTime;
    /**
     * Builds the option lists before initView so that every dialog and display lookup has its data
     * from the first click.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_set_up);
        // Copies the selectable labels into lists, because ListSingleSelectDialog.setDataList
        // takes a List. The display-only arrays further down are kept as plain arrays.
        String[] temperatuerunitSource = resources.getStringArray(R.array.selecttemperatureunits);
        for(String item:temperatuerunitSource){
            temperatuerunitlist.add(item);
        }
        String[] timeFormatSource = resources.getStringArray(R.array.selecttimeformats);
        for(String item:timeFormatSource){
            timeformatlist.add(item);
        }
        String[] dateFormatSource = resources.getStringArray(R.array.dateformats);
        for(String item:dateFormatSource){
            dateformatlist.add(item);
        }
        // timeformats and temperatureunits are separate resources from the select* arrays copied
        // above. showSystemConfig reads them by raw device code.
        timeformatarr = resources.getStringArray(R.array.timeformats);
        temperatuerunitarr = resources.getStringArray(R.array.temperatureunits);
        initView();
    }

    /**
     * Routes every clickable row and button to onClick and caches the views whose text or state
     * changes after each device response.
     */
    private void initView(){
        findViewById(R.id.button_back).setOnClickListener(this);
        findViewById(R.id.dateformat_layout).setOnClickListener(this);
        findViewById(R.id.timeformat_layout).setOnClickListener(this);
        findViewById(R.id.datetimeset_layout).setOnClickListener(this);
        findViewById(R.id.temperatureunit_layout).setOnClickListener(this);
        findViewById(R.id.button_restore).setOnClickListener(this);
        // Kept as a field because showSystemConfig enables or disables this row depending on
        // whether standby is required.
        standbytime_layout=findViewById(R.id.standbytime_layout);
        standbytime_layout.setOnClickListener(this);
        // Kept as a field so its selected state can mirror the device's standby flag.
        imageButton_never=findViewById(R.id.imageButton_never);
        imageButton_never.setOnClickListener(this);
        iv_standbytime_arrow=findViewById(R.id.iv_standbytime_arrow);
        tv_dateformat=findViewById(R.id.tv_dateformat);
        tv_timeformat=findViewById(R.id.tv_timeformat);
        tv_datetime=findViewById(R.id.tv_datetime);
        tv_temperatureunit=findViewById(R.id.tv_temperatureunit);
        tv_standbytime=findViewById(R.id.tv_standbytime);
    }

    /**
     * Recolors the screen for the stored theme. Theme 0 gives a black background, white text and
     * the black selectors; any other value gives the white variant. It runs from onStart, so the
     * colors are reapplied each time the screen becomes visible.
     */
    private void setAppTheme(){
        if(PreferencesUtil.getAppTheme(context)==0){
            findViewById(R.id.container_layout).setBackgroundColor(resources.getColor(R.color.colorBlack));
            ((TextView)findViewById(R.id.tv_navtitle)).setTextColor(resources.getColor(R.color.colorWhite));
            findViewById(R.id.dateformat_layout).setBackground(resources.getDrawable(R.drawable.control_bg_black_selector));
            findViewById(R.id.timeformat_layout).setBackground(resources.getDrawable(R.drawable.control_bg_black_selector));
            findViewById(R.id.datetimeset_layout).setBackground(resources.getDrawable(R.drawable.control_bg_black_selector));
            findViewById(R.id.temperatureunit_layout).setBackground(resources.getDrawable(R.drawable.control_bg_black_selector));
            findViewById(R.id.standbytime_layout).setBackground(resources.getDrawable(R.drawable.control_bg_black_selector));
            ((TextView)findViewById(R.id.tv_dateformat)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView)findViewById(R.id.tv_dateformat_title)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView)findViewById(R.id.tv_timeformat)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView)findViewById(R.id.tv_timeformat_title)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView)findViewById(R.id.tv_datetime)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView)findViewById(R.id.tv_datetime_title)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView)findViewById(R.id.tv_temperatureunit)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView)findViewById(R.id.tv_temperatureunit_title)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView)findViewById(R.id.tv_restore_title)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView)findViewById(R.id.tv_never)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView)findViewById(R.id.tv_standbytime)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView)findViewById(R.id.tv_standbytime_title)).setTextColor(resources.getColor(R.color.colorWhite));
        }else{
            findViewById(R.id.container_layout).setBackgroundColor(resources.getColor(R.color.colorWhite));
            ((TextView)findViewById(R.id.tv_navtitle)).setTextColor(resources.getColor(R.color.colorBlack));
            findViewById(R.id.dateformat_layout).setBackground(resources.getDrawable(R.drawable.control_bg_white_selector));
            findViewById(R.id.timeformat_layout).setBackground(resources.getDrawable(R.drawable.control_bg_white_selector));
            findViewById(R.id.datetimeset_layout).setBackground(resources.getDrawable(R.drawable.control_bg_white_selector));
            findViewById(R.id.temperatureunit_layout).setBackground(resources.getDrawable(R.drawable.control_bg_white_selector));
            findViewById(R.id.standbytime_layout).setBackground(resources.getDrawable(R.drawable.control_bg_white_selector));
            ((TextView)findViewById(R.id.tv_dateformat)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView)findViewById(R.id.tv_dateformat_title)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView)findViewById(R.id.tv_timeformat)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView)findViewById(R.id.tv_timeformat_title)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView)findViewById(R.id.tv_datetime)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView)findViewById(R.id.tv_datetime_title)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView)findViewById(R.id.tv_temperatureunit)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView)findViewById(R.id.tv_temperatureunit_title)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView)findViewById(R.id.tv_restore_title)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView)findViewById(R.id.tv_never)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView)findViewById(R.id.tv_standbytime)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView)findViewById(R.id.tv_standbytime_title)).setTextColor(resources.getColor(R.color.colorBlack));
        }
    }

    @Override
    public void onClick(View view) {
        // Each row opens its own editor. Format, unit and standby editors do nothing until the
        // first config response has filled systemConfig, while the date-time picker and restore
        // prompt open regardless.
        switch (view.getId()){
            case R.id.button_back:
                dismissActivity();
                break;
            case R.id.dateformat_layout:
                setSystemDateFormat();
                break;
            case R.id.timeformat_layout:
                setSystemTimeFormat();
                break;
            case R.id.datetimeset_layout:
                setSystemDateTime();
                break;
            case R.id.temperatureunit_layout:
                setTemperatureUnit();
                break;
            case R.id.button_restore:
                restoreFactory();
                break;
            case R.id.standbytime_layout:
                setStandbytimeTime();
                break;
            // A single tap toggles the never-standby flag on the device directly, with no dialog.
            case R.id.imageButton_never:
                setStandbyTimeNever();
                break;
        }
    }

    /**
     * The polling step of the overview. It must run after onStart has prepared the handler and
     * EventBus, since the responses to its queries are delivered through EventBus.
     */
    private void startTimerTask(){
        timerTask = new TimerTask() {
            @Override
            public void run() {
                LogUtil.i(TAG,"定时任务进行....");
                // The TimerTask runs on the Timer's own thread, so it only posts 1001 and leaves
                // the BLE query to the main-thread handler.
                handler.sendEmptyMessage(1001);
            }
        };
        // The first query goes out 500 ms after start, then one every 1500 ms. A value changed on
        // the device therefore shows on screen within roughly 1.5 s.
        timer.schedule(timerTask, 500,1500);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Theme is applied before polling starts, so the first showSystemConfig color choice
        // matches the background already set here.
        setAppTheme();
        startTimerTask();
        // Registration must happen here, paired with the unregister in onStop, or responses to the
        // polls would be lost or delivered to a stopped screen.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling only the task keeps the Timer usable for the next onStart. This relies on
        // onStart having assigned timerTask first.
        timerTask.cancel();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Final stop of the Timer thread. No further schedule call is possible on this instance
        // afterwards.
        timer.cancel();
    }

    /**
     * ThreadMode.MAIN delivers the response on the UI thread, so the handlers below may touch
     * views and dialogs directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveDeviceResponse(ResponsePackage rp) {
        LogUtil.d(TAG,"收到响应:"+rp.getOperationType()+","+rp.getResponseStatus());
        // Dispatches on the command category first and then, inside each helper, on the operation
        // type. Categories not listed are ignored.
        switch (rp.getCommendType()){
            case COMMAND_QUERY_RESPONSE_TYPE: //查询状态
                queryDeviceResponse(rp);
                break;
            case COMMAND_CONTROL_RESPONSE_TYPE: //控制
                controlDeviceResponse(rp);
                break;
            case COMMAND_CONFIG_RESPONSE_TYPE: //配置
                configDeviceResponse(rp);
                break;
        }
    }

    private void queryDeviceResponse(ResponsePackage rp){
        switch (rp.getOperationType()){
            // A config-query result updates the screen only when its status is 0. A failed status
            // leaves the previous values on screen.
            case Operation_Query_SystemConfig_Type:
                if(rp.getResponseStatus()==0){
                    showSystemConfig(rp);
                }
                // Chains the date-time query even when the config query failed, so each poll
                // refreshes both. The config, which holds the format codes, is normally stored
                // before the time arrives.
                querySystemDateTime();
                break;
            case Operation_Query_SystemDateTime_Type:
                // The clock text changes only on a status-0 reply. Otherwise it keeps the last
                // value.
                if(rp.getResponseStatus()==0){
                    showSystemDateTime(rp);
                }
                break;
        }
    }

    private void controlDeviceResponse(ResponsePackage rp){

    }

    /**
     * Completes the round trip begun by an edit. Each branch cancels the timeout, hides the
     * progress and reports the status. On success it also closes the dialog that started the
     * request; on failure that dialog stays open for another try.
     */
    private void configDeviceResponse(ResponsePackage rp){
        switch (rp.getOperationType()){
            case Operation_Config_RestoreFactory_Type:
                // Removing the delayed 1000 prevents a timeout toast from appearing after a result
                // has already been shown.
                if(handler.hasMessages(1000)){
                    handler.removeMessages(1000);
                }
                ProgressUtil.dismissProgress();
                if(rp.getResponseStatus()==0){
                    ToastUtil.show(context,getString(R.string.toast_response_successful));
                    if(promptDialog!=null){
                        promptDialog.dismiss();
                        promptDialog=null;
                    }
                }else{
                    ToastUtil.show(context,getString(R.string.toast_response_failed));
                }
                break;
            // All three settings are edited through the shared singleSelectDialog, so one branch
            // closes it for any of them.
            case Operation_Config_SystemTimeFormat_Type:
            case Operation_Config_TemperatureUnit_Type:
            case Operation_Config_SystemDateFormat_Type:
                if(handler.hasMessages(1000)){
                    handler.removeMessages(1000);
                }
                ProgressUtil.dismissProgress();
                if(rp.getResponseStatus()==0){
                    ToastUtil.show(context,getString(R.string.toast_response_successful));
                    if(singleSelectDialog!=null){
                        singleSelectDialog.dismiss();
                        singleSelectDialog=null;
                    }
                }else{
                    ToastUtil.show(context,getString(R.string.toast_response_failed));
                }
                break;
            // The picker dialog is closed only on success, so a failed set leaves it on screen.
            case Operation_Config_SystemDatetime_Type:
                if(handler.hasMessages(1000)){
                    handler.removeMessages(1000);
                }
                ProgressUtil.dismissProgress();
                if(rp.getResponseStatus()==0){
                    ToastUtil.show(context,getString(R.string.toast_response_successful));
                    if(datePickerDialog!=null){
                        datePickerDialog.dismiss();
                        datePickerDialog=null;
                    }
                }else{
                    ToastUtil.show(context,getString(R.string.toast_response_failed));
                }
                break;
            // Closes the standby input dialog on success. The shown value changes only when the
            // next poll returns the new config.
            case Operation_Config_StandbyTimeTime_Type:
                if(handler.hasMessages(1000)){
                    handler.removeMessages(1000);
                }
                ProgressUtil.dismissProgress();
                if(rp.getResponseStatus()==0){
                    ToastUtil.show(context,getString(R.string.toast_response_successful));
                    if(singleInputDialog!=null){
                        singleInputDialog.dismiss();
                        singleInputDialog=null;
                    }
                }else{
                    ToastUtil.show(context,getString(R.string.toast_response_failed));
                }
                break;
            // The toggle has no dialog, so only progress and the toast are handled. The never
            // button updates on the next poll.
            case Operation_Config_StandbyTimeNever_Type:
                if(handler.hasMessages(1000)){
                    handler.removeMessages(1000);
                }
                ProgressUtil.dismissProgress();
                if(rp.getResponseStatus()==0){
                    ToastUtil.show(context,getString(R.string.toast_response_successful));
                }else{
                    ToastUtil.show(context,getString(R.string.toast_response_failed));
                }
                break;
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there.
     * It serves both the Timer's poll ticks and the request timeouts.
     */
    private Handler handler= new Handler(){
        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG,"Handler message:"+msg.what);
            switch (msg.what){
                // Fires 1500 ms after any config request unless configDeviceResponse removed it
                // first. It reports a timeout and leaves any open dialog as it is.
                case 1000:
                    ProgressUtil.dismissProgress();
                    ToastUtil.show(context,getString(R.string.toast_response_timeout));
                    break;
                // One poll tick. querySystemConfig sends the request, and the date-time query
                // follows from queryDeviceResponse.
                case 1001:
                    querySystemConfig();
                    break;
            }
        }
    };

    /**
     * 查询系统配置参数
     */
    private void querySystemConfig(){
        RequestDataQuerySystemConfig requestSystemConfig = new RequestDataQuerySystemConfig();
        // Every request is addressed to ProtocolConstant.Connect_Device, which must already be set
        // when this screen runs.
        String devAddr = ProtocolConstant.Connect_Device.getAddress();
        BLEProxy.getInstance().sendDeviceData(devAddr,requestSystemConfig.getProtocolPackage());
    }

    /**
     * 查询系统当前时间
     */
    private void querySystemDateTime(){
        RequestDataQuerySystemDateTime requestSystemDateTime = new RequestDataQuerySystemDateTime();
        String devAddr = ProtocolConstant.Connect_Device.getAddress();
        BLEProxy.getInstance().sendDeviceData(devAddr,requestSystemDateTime.getProtocolPackage());
    }

    /**
     * 展示系统配置参数
     * @param responsePackage
     */
    private void showSystemConfig(ResponsePackage responsePackage){
        // Parses into a fresh object and swaps it in whole, so editors opened later see one
        // consistent snapshot.
        ResponseSystemConfig data = new ResponseSystemConfig();
        data.parseResponsePackage(responsePackage);
        // From here on the editors stop returning early, because they require a non-null
        // systemConfig.
        systemConfig=data;
        // Device codes index the arrays and list directly, so each code must fall within its
        // array's bounds. dateformatlist serves both display and selection.
        tv_temperatureunit.setText(temperatuerunitarr[data.getTemperatureunit()]);
        tv_dateformat.setText(dateformatlist.get(data.getDateformattype()));
        tv_timeformat.setText(timeformatarr[data.getTimeformattype()]);
        // Standby flag 0 means standby is active: the never button is off and the time row is
        // editable. Any other value turns the button on and disables the row.
        if(data.getStandbyrequire()==0){
            imageButton_never.setSelected(false);
            standbytime_layout.setEnabled(true);
            iv_standbytime_arrow.setSelected(false);
            // The enabled text color follows the theme rule of setAppTheme, so a refresh does not
            // undo it.
            if(PreferencesUtil.getAppTheme(context)==0)
                tv_standbytime.setTextColor(resources.getColor(R.color.colorWhite));
            else
                tv_standbytime.setTextColor(resources.getColor(R.color.colorBlack));
        }else{
            imageButton_never.setSelected(true);
            standbytime_layout.setEnabled(false);
            iv_standbytime_arrow.setSelected(true);
            // Dimmed color for the disabled row. Theme 0 uses the variant for black backgrounds.
            if(PreferencesUtil.getAppTheme(context)==0)
                tv_standbytime.setTextColor(resources.getColor(R.color.colorContorlDisableTextBlack));
            else
                tv_standbytime.setTextColor(resources.getColor(R.color.colorContorlDisableTextWhite));
        }
        // The time is shown in seconds, even while the row is disabled; for example, a standby
        // time of 300 reads "300s".
        tv_standbytime.setText(String.format("%ds",data.getStandbytime()));
    }

    /**
     * 展示系统当前时间
     * @param responsePackage
     */
    private void showSystemDateTime(ResponsePackage responsePackage){
        // Stored for later use; the displayed text is derived only from the timestamp and the
        // current systemConfig codes.
        ResponseSystemDateTime data = new ResponseSystemDateTime();
        data.parseResponsePackage(responsePackage);
        systemDateTime = data;
        // Without a config yet, for example when the config query failed, the clock falls back to
        // a fixed 24-hour ISO-like pattern.
        if(systemConfig!=null){
            String format="";
            // Builds the date part from the format code. An unknown code leaves the pattern empty,
            // and only the time part follows.
            switch (systemConfig.getDateformattype()){
                case 0:
                    format="yyyy-MM-dd";
                    break;
                case 1:
                    format="MM-dd-yyyy";
                    break;
                case 2:
                    format="dd-MM-yyyy";
                    break;
            }
            // Time code 0 appends a 24-hour clock and code 1 a 12-hour clock with AM/PM. Codes 1
            // and 1 give "MM-dd-yyyy hh:mm aa".
            switch (systemConfig.getTimeformattype()){
                case 0:
                    format=format+" HH:mm";
                    break;
                case 1:
                    format=format+" hh:mm aa";
                    break;
            }
            // The device reports seconds. The 1000L factor makes the product long, so the
            // millisecond value cannot overflow int.
            tv_datetime.setText(DateTimeUtil.formatDateTimeEnglish(data.getSystemTimestamp()*1000L,format));
        }else{
            tv_datetime.setText(DateTimeUtil.formatDateTime(data.getSystemTimestamp()*1000L,"yyyy-MM-dd HH:mm"));
        }

    }

    /**
     * 恢复出厂设置
     */
    private void restoreFactory(){
        // Replaces any prompt still open, so only one restore confirmation exists and onPrompt
        // acts on the current one.
        if(promptDialog!=null){
            promptDialog.dismiss();
            promptDialog=null;
        }
        promptDialog = new PromptDialog(getActivity(),getString(R.string.hint_restore_factory));
        promptDialog.setOnPromptListener(this);
        promptDialog.show();
    }

    /**
     * 设置待机时间从不待机
     */
    private void setStandbyTimeNever(){
        // Needs the current flag to know which way to toggle. Without a config, the tap is
        // ignored.
        if(systemConfig==null)
            return;
        byte[] tempData = new byte[1];
        // Sends the opposite of the current state: a flag of 0 sends 1, and any other value sends
        // 0.
        if(systemConfig.getStandbyrequire()==0) tempData[0]=0x01; else  tempData[0]=0x00;

        RequestConfigDevice requestConfigDevice = new RequestConfigDevice("FFFF", ProtocolConstant.Device_ID, "002B", tempData,
                UserOperationTypeEnum.Operation_Config_StandbyTimeNever_Type);
        String devAddr = ProtocolConstant.Connect_Device.getAddress();
        BLEProxy.getInstance().sendDeviceData(devAddr,requestConfigDevice.getProtocolPackage());
        ProgressUtil.showProgress(getActivity(),getString(R.string.progress_going));
        // Arms the timeout after sending. A response within 1500 ms removes it in
        // configDeviceResponse.
        handler.sendEmptyMessageDelayed(1000, 1500);
    }

    /**
     * 设置待机时间
     */
    private void setStandbytimeTime(){
        // Needs the config to prefill the dialog with the current standby time.
        if(systemConfig==null)
            return;
        if(singleInputDialog!=null){
            singleInputDialog.dismiss();
            singleInputDialog=null;
        }
        // Request code 101 is what onSingleInput checks to recognize this dialog.
        singleInputDialog = new SingleInputDialog(getActivity(),101);
        singleInputDialog.setTitle(getString(R.string.title_standbytime));
        // Produces a hint of the form "<range label>:10-1800,<step label>:1", the same bounds
        // onSingleInput enforces.
        singleInputDialog.setHint(String.format("%s:%d-%d,%s:%d",getString(R.string.hint_inputrange),10,1800,getString(R.string.hint_inputstrp),1));
        singleInputDialog.setUnit("s");
        singleInputDialog.setDefaultData(String.valueOf(systemConfig.getStandbytime()));
        singleInputDialog.setOnSingleInputListener(this);
        singleInputDialog.show();
    }

    /**
     * 设置系统日期格式类型
     */
    private void setSystemDateFormat(){
        if(systemConfig==null)
            return;
        if(singleSelectDialog!=null){
            singleSelectDialog.dismiss();
            singleSelectDialog=null;
        }
        // The date format code is used as the list index as is, the same mapping that
        // showSystemConfig and onListSingleSelect use.
        int selectIndex = systemConfig.getDateformattype();
        // Request code 103 routes the selection to the date-format branch of onListSingleSelect.
        singleSelectDialog = new ListSingleSelectDialog(getActivity(),103,getString(R.string.title_dateformat));
        singleSelectDialog.setDataList(dateformatlist,selectIndex);
        singleSelectDialog.setHeight(ScreenUtil.dip2px(context,140));
        singleSelectDialog.setOnListSingleSelectListener(this);
        singleSelectDialog.show();
    }

    /**
     * 设置系统时间格式类型
     */
    private void setSystemTimeFormat(){
        if(systemConfig==null)
            return;
        if(singleSelectDialog!=null){
            singleSelectDialog.dismiss();
            singleSelectDialog=null;
        }
        // The list order is the reverse of the device codes: code 0 preselects index 1 and code 1
        // preselects index 0. Any other code leaves -1, which preselects nothing.
        int selectIndex = -1;
        switch (systemConfig.getTimeformattype()){
            case 0:
                selectIndex=1;
                break;
            case 1:
                selectIndex=0;
                break;
        }
        // Request code 104 routes the selection to the time-format branch, which applies the same
        // reversal when sending.
        singleSelectDialog = new ListSingleSelectDialog(getActivity(),104,getString(R.string.title_timeformat));
        singleSelectDialog.setDataList(timeformatlist,selectIndex);
        singleSelectDialog.setHeight(ScreenUtil.dip2px(context,95));
        singleSelectDialog.setOnListSingleSelectListener(this);
        singleSelectDialog.show();
    }

    /**
     * 设置系统日期时间
     */
    private void setSystemDateTime(){
        // Does not require systemConfig. The picker starts at the phone's current time rather than
        // the device clock, and its result arrives in onTimeSelected.
        if(datePickerDialog!=null){
            datePickerDialog.dismiss();
            datePickerDialog=null;
        }
        datePickerDialog = new CustomDatePicker(this,this);
        //设置是否可以取消
        datePickerDialog.setCancelable(true);
        //设置是否展示具体到秒的按钮,其实就一个秒的数字滚轮是否展示
        datePickerDialog.setCanShowPreciseTime(true);
        //设置日期滚动是否为循环滚动
        datePickerDialog.setScrollLoop(false);
        //设置时间滚动时是否有动画
        datePickerDialog.setCanShowAnim(true);
        //显示日期控件
        datePickerDialog.show(System.currentTimeMillis());
    }

    /**
     * 设置温度单位
     */
    private void setTemperatureUnit(){
        if(systemConfig==null)
            return;
        if(singleSelectDialog!=null){
            singleSelectDialog.dismiss();
            singleSelectDialog=null;
        }
        // Same reversed mapping as the time format: device unit 0 preselects index 1 and unit 1
        // preselects index 0.
        int selectIndex = -1;
        switch (systemConfig.getTemperatureunit()){
            case 0:
                selectIndex=1;
                break;
            case 1:
                selectIndex=0;
                break;
        }
        // Request code 102 ties this dialog to the temperature branch of onListSingleSelect.
        singleSelectDialog = new ListSingleSelectDialog(getActivity(),102,getString(R.string.title_temperatureunit));
        singleSelectDialog.setDataList(temperatuerunitlist,selectIndex);
        singleSelectDialog.setHeight(ScreenUtil.dip2px(context,95));
        singleSelectDialog.setOnListSingleSelectListener(this);
        singleSelectDialog.show();
    }

    @Override
    public void onPrompt(int which) {
        // The prompt is closed on either answer. Only a which of 1, the confirming choice, sends
        // the restore command.
        if(promptDialog!=null){
            promptDialog.dismiss();
            promptDialog=null;
        }
        if(which==1){
            byte[] tempData = new byte[1];
            // The restore command carries a single payload byte of 1.
            tempData[0]=1;
            RequestConfigDevice requestConfigDevice = new RequestConfigDevice("FFFF", ProtocolConstant.Device_ID, "001E", tempData,
                    UserOperationTypeEnum.Operation_Config_RestoreFactory_Type);
            String devAddr = ProtocolConstant.Connect_Device.getAddress();
            BLEProxy.getInstance().sendDeviceData(devAddr,requestConfigDevice.getProtocolPackage());
            ProgressUtil.showProgress(getActivity(),getString(R.string.progress_going));
            handler.sendEmptyMessageDelayed(1000, 1500);
        }
    }

    @Override
    public void onListSingleSelect(int requestCode, int which) {
        // A which of -1 is the dialog's cancel result. The dialog is closed and nothing is sent.
        if(which==-1){
            if(singleSelectDialog!=null){
                singleSelectDialog.dismiss();
                singleSelectDialog=null;
            }
            return;
        }
        String devAddr = ProtocolConstant.Connect_Device.getAddress();
        switch (requestCode){
            case 102: //设置温度单位
                byte[] tempData102 = new byte[1];
                // Undoes the list reversal: index 0 sends code 1 and any other index sends 0, so
                // the device code for the chosen item matches what showSystemConfig displays.
                if(which==0)tempData102[0]=1; else tempData102[0]=0;
                RequestConfigDevice requestConfigDevice102 = new RequestConfigDevice("FFFF", ProtocolConstant.Device_ID, "0023", tempData102,
                        UserOperationTypeEnum.Operation_Config_TemperatureUnit_Type);
                BLEProxy.getInstance().sendDeviceData(devAddr,requestConfigDevice102.getProtocolPackage());
                ProgressUtil.showProgress(getActivity(),getString(R.string.progress_going));
                handler.sendEmptyMessageDelayed(1000, 1500);
                break;
            case 103: //设置系统日期格式类型
                byte[] tempData103 = new byte[1];
                // The date format index is sent unchanged as one byte, matching the direct
                // indexing in showSystemConfig.
                tempData103[0]=(byte)which;
                RequestConfigDevice requestConfigDevice103 = new RequestConfigDevice("FFFF", ProtocolConstant.Device_ID, "0028", tempData103,
                        UserOperationTypeEnum.Operation_Config_SystemDateFormat_Type);
                BLEProxy.getInstance().sendDeviceData(devAddr,requestConfigDevice103.getProtocolPackage());
                ProgressUtil.showProgress(getActivity(),getString(R.string.progress_going));
                handler.sendEmptyMessageDelayed(1000, 1500);
                break;
            case 104: //设置系统时间格式类型
                byte[] tempData104 = new byte[1];
                // Same reversal as the temperature branch: list index 0 is device code 1.
                if(which==0)tempData104[0]=1; else tempData104[0]=0;
                RequestConfigDevice requestConfigDevice104 = new RequestConfigDevice("FFFF", ProtocolConstant.Device_ID, "0029", tempData104,
                        UserOperationTypeEnum.Operation_Config_SystemTimeFormat_Type);
                BLEProxy.getInstance().sendDeviceData(devAddr,requestConfigDevice104.getProtocolPackage());
                ProgressUtil.showProgress(getActivity(),getString(R.string.progress_going));
                handler.sendEmptyMessageDelayed(1000, 1500);
                break;
        }
    }

    @Override
    public void onSingleInput(int requestCode, int which, String inputString) {
        // A which of 0 is the dialog's cancel result, so the dialog is closed without sending.
        // Other values continue to validation.
        if(which==0){
            if(singleInputDialog!=null){
                singleInputDialog.dismiss();
                singleInputDialog=null;
            }
            return;
        }
        if(requestCode==101){ //设置待机时间
            // Java's \d matches only ASCII digits here. Empty, signed or decimal input therefore
            // goes to the error toast, and the dialog stays open.
            if(inputString.matches("\\d+")){
                int timeVal = Integer.parseInt(inputString);
                // The same 10 to 1800 second bounds as the hint. Out-of-range values are rejected
                // locally and never sent.
                if(timeVal<10 || timeVal>1800){
                    ToastUtil.show(context,getString(R.string.toast_input_value));
                }else{
                    // 1800 fits in a short, so the cast keeps the value. ByteUtil packs it into
                    // the payload bytes the device expects for this setting.
                    byte[] tempData = ByteUtil.short2bytes((short) timeVal);
                    RequestConfigDevice requestConfigDevice = new RequestConfigDevice("FFFF", ProtocolConstant.Device_ID, "002C", tempData,
                            UserOperationTypeEnum.Operation_Config_StandbyTimeTime_Type);
                    String devAddr = ProtocolConstant.Connect_Device.getAddress();
                    BLEProxy.getInstance().sendDeviceData(devAddr,requestConfigDevice.getProtocolPackage());
                    ProgressUtil.showProgress(getActivity(),getString(R.string.progress_going));
                    handler.sendEmptyMessageDelayed(1000, 1500);
                }
            }else{
                ToastUtil.show(context,getString(R.string.toast_input_value));
            }
        }
    }

    @Override
    public void onTimeSelected(long timestamp) {
        // 系统默认时区会调整时间，这里如果要得到和选择的一样的时间戳结果，就需要使用GMT
        Date date = new Date(timestamp);
        // The pattern stops at minutes, so the seconds and milliseconds of the picked time are
        // dropped, even with the precise-time wheel shown.
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        simpleDate.setTimeZone(TimeZone.getDefault());
        String newDate = simpleDate.format(date); //本地时区时间文本
        // Re-reading the local wall-clock text as GMT gives the epoch value at which UTC shows the
        // same digits. Example: in a UTC+8 zone, picking 10:00 local gives the instant of 10:00
        // UTC, which is the picked seconds plus 28800, truncated to the minute.
        simpleDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        int temp = 0;
        try {
            Date d = simpleDate.parse(newDate); //GMT时区时间
            // getTime returns milliseconds; dividing by 1000 gives seconds, the same unit
            // showSystemDateTime reads back.
            temp = (int) (d.getTime() / 1000); //返回ms, 除1000是秒
            LogUtil.d(TAG,timestamp+"，时间:"+newDate+"，"+d.getTime()+"，"+temp);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Four bytes encode the seconds value, which showSystemDateTime later multiplies by 1000
        // again when displaying.
        byte[] tempData = ByteUtil.int2bytes(temp);
        RequestConfigDevice requestConfigDevice = new RequestConfigDevice("FFFF", ProtocolConstant.Device_ID, "0002", tempData,UserOperationTypeEnum.Operation_Config_SystemDatetime_Type);
        String devAddr = ProtocolConstant.Connect_Device.getAddress();
        BLEProxy.getInstance().sendDeviceData(devAddr,requestConfigDevice.getProtocolPackage());
        ProgressUtil.showProgress(getActivity(),getString(R.string.progress_going));
        // The same 1500 ms timeout as the other edits. On success the picker is closed in
        // configDeviceResponse.
        handler.sendEmptyMessageDelayed(1000, 1500);
    }
}
