/*
 * Drives one control screen for a connected device: it shows two battery voltages, two tank levels
 * and inverter load power, and offers master switch, night mode, inverter and water pump buttons.
 * Device replies reach onReceiveDeviceResponse through EventBus. Successful query replies are
 * parsed into cached status objects, and the second system status object sets the button states
 * and gates every command. Each command records its target in a set field, sends a one-byte
 * request through BLEProxy, raises the parent activity's controlling flag and posts a one-second
 * timeout message; that message re-runs the same command unless a control reply removes it first.
 * A Timer posts a tick to the Handler every 1.5 seconds, and each tick redraws the battery and
 * tank panels while alternating which battery and which tank they show. onStart starts the ticks
 * and the EventBus subscription, onStop ends them, and onDestroy stops the Timer and drops queued
 * messages.
 */
package com.zenvedex.regomii.jh.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvedex.netprotocol.BLEProxy;
import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.netprotocol.request.control.RequestControlDevice;
import com.zenvedex.netprotocol.response.ResponseCOMBIStatus;
import com.zenvedex.netprotocol.response.ResponsePackage;
import com.zenvedex.netprotocol.response.ResponseSystemStatusOne;
import com.zenvedex.netprotocol.response.ResponseSystemStatusTwo;
import com.zenvedex.netprotocol.response.ResponseTemperatureUnit;
import com.zenvedex.netprotocol.response.ResponseXCM16Status;
import com.zenvedex.regomii.jh.R;
import com.zenvedex.regomii.jh.activity.BatterySetUpActivity;
import com.zenvedex.regomii.jh.activity.InverterInfoActivity;
import com.zenvedex.regomii.jh.activity.LauncherActivity;
import com.zenvedex.regomii.jh.activity.WaterTankInfoActivity;
import com.zenvedex.regomii.jh.utils.PreferencesUtil;
import com.zenvedex.regomii.jh.utils.ToastUtil;
import com.zenvedex.regomii.jh.view.HintDialog;
import com.zenvedex.regomii.jh.view.PromptDialog;
import com.zenvedex.utils.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Handles clicks on the info panels and three toggle buttons, touches on the water pump button,
 * and the answer of the master switch confirmation dialog; all three listeners lead into the same
 * command methods further down.
 */
public class LauncherOneFragment extends BaseFragment implements View.OnClickListener , View.OnTouchListener ,PromptDialog.OnPromptListener{

    /**
     * Host activity, taken in onCreate; its controlling flag is a one-command-at-a-time lock
     * shared with the host. goControlTimeOut raises it, and a control reply or the timeout handler
     * lowers it.
     */
    private LauncherActivity parentActivity;

    //handler msg message
    private final int msg_press_waterpump = 101;
    /**
     * Message code for a timer tick, posted from the Timer thread so that pollingShowDevice runs
     * on the Handler's thread.
     */
    private final int msg_normal_handler = 1002;
    /**
     * Message code for a command deadline; each such message carries the operation enum in its
     * Bundle so controlTimeOut knows which command to send again.
     */
    private final int msg_handler_control_timeout = 400;

    //电池、水箱
    private ImageView iv_batteryicon,iv_tankicon;
    private TextView tv_batteryname, tv_tankname, tv_batteryvoltage, tv_tanklevel;
    //显示逆变器功率
    private TextView tv_inverterpower;

    //底部按钮文字显示
    private TextView tv_powerswitch, tv_waterpump, tv_nightmode,tv_inverter;
    //底部按钮状态图标
    private ImageView iv_waterpump,iv_nightmode,iv_inverter,iv_powerswitch;

    //水泵触摸按下时间
    private long lastcontroltime;

    //自动切换显示电池、水箱
    private int currentshowbattery = 0;
    /**
     * This flag and the battery flag above flip between 0 and 1 on every pollingShowDevice call.
     * Both start at 0, so the first tick shows the back battery voltage and water level 1, the
     * second shows the start battery voltage and water level 2, and so on.
     */
    private int currentshowwatertank = 0;

    /**
     * One Timer serves the whole fragment life: onStart schedules a fresh task on it and only
     * onDestroy cancels it, because a cancelled Timer rejects any later schedule call with
     * IllegalStateException.
     */
    private Timer timer = new Timer();
    /**
     * Task for the current started period, replaced in startTimerTask and cancelled in onStop; a
     * TimerTask cannot be scheduled twice, so a new one is built on every start.
     */
    private TimerTask timerTask;


    //下发控制
    private int setpowerswitch;
    /**
     * These three fields and setwaterpump hold the target of the last sent command, and
     * controlDeviceResponse reads them when the matching reply succeeds; a second command sent
     * before the reply overwrites the value. The pump's toggle-off and long-press release paths
     * send 0, the toggle-on path sends 1 and the long-press open path sends 2.
     */
    private int setwaterpump;
    private int setnightmodel;
    private int setinverter;

    //存储设备状态信息
    private ResponseTemperatureUnit temperatureUnit;
    private ResponseSystemStatusOne systemStatusOne;
    /**
     * Null until the first successful second-status query reply, and every command path checks it
     * first. Besides being replaced whole on each query reply, it gets the new value after a
     * successful control reply, so the next tap toggles from there.
     */
    private ResponseSystemStatusTwo systemStatusTwo;
    private ResponseCOMBIStatus combiStatus;
    /**
     * Source of both battery voltages and both tank levels. A level of 127 is handled as a
     * disconnected water sensor on every path that reads it, and a low-voltage alarm value of 2
     * blocks each pump command.
     */
    private ResponseXCM16Status xcm16Status;

    //提示
    private HintDialog hintDialog;
    /**
     * Confirmation shown before the master switch is turned off, answered through onPrompt; it is
     * dismissed and nulled before a new one is made and after any answer.
     */
    private PromptDialog promptDialog;

    /**
     * Created without a Looper argument, so it handles messages on the thread that built the
     * fragment; Timer ticks and command deadlines are sent through it so their view and dialog
     * work happens there and not on the Timer thread.
     */
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG,"Handler message:"+msg.what);
            switch (msg.what) {
                // Arrives 500 ms after ACTION_DOWN on the pump button unless a release before then
                // removed it, so its arrival marks the start of a long press.
                case msg_press_waterpump: {
                    LogUtil.d(TAG, "水泵 长按开始");
                    // While any command awaits its reply the press is dropped without feedback;
                    // the same check opens every control entry point.
                    if (parentActivity.isControling()) {
                        LogUtil.d(TAG, "控制 水泵长按开始 正在...");
                        return;
                    }
                    if (systemStatusTwo == null || systemStatusTwo.getPowerswitch() == 0) {//查询不到主开关状态或者主开关已关闭
                        //提示 主开关未开启
                        showHintDialog(getString(R.string.toast_masterswith_close));
                        return;
                    }
                    // Goes ahead only when water level 1 reads 0 or less; with a higher level the
                    // long press sends nothing.
                    controlStrongOpenWaterPump();
                }
                break;
                // Tick from the Timer; redraws the battery and tank panels.
                case msg_normal_handler: {
                    //自动轮询显示电池、水箱
                    pollingShowDevice();
                }
                break;
                case msg_handler_control_timeout: {
                    //监控发送控制指令，接收回复是否超时
                    controlTimeOut(msg);
                }
                break;
            }

        }
    };


    /*********************************
     * Fragment 生命周期
     *********************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a LauncherActivity or this cast throws ClassCastException; every
        // command path uses it through isControling and setControling.
        parentActivity = (LauncherActivity) getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching, because the framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.launcher_one_fragment, container, false);

        initView(view);

        return view;
    }

    private void initView(View view) {
        // The three info panels open detail screens. The three toggle layouts further down share
        // this click listener, while the pump layout gets a touch listener so the press length can
        // choose between tap and long press.
        view.findViewById(R.id.battery_layout).setOnClickListener(this);
        view.findViewById(R.id.tank_layout).setOnClickListener(this);
        view.findViewById(R.id.inverterinfo_layout).setOnClickListener(this);


        iv_batteryicon = view.findViewById(R.id.iv_batteryicon);
        tv_batteryname = view.findViewById(R.id.tv_batteryname);
        tv_batteryvoltage = view.findViewById(R.id.tv_batteryvoltage);

        iv_tankicon = view.findViewById(R.id.iv_tankicon);
        tv_tanklevel = view.findViewById(R.id.tv_tanklevel);
        tv_tankname = view.findViewById(R.id.tv_tankname);

        tv_inverterpower = view.findViewById(R.id.tv_inverterpower);


        tv_waterpump = view.findViewById(R.id.tv_waterpump);
        tv_nightmode = view.findViewById(R.id.tv_nightmode);
        tv_inverter = view.findViewById(R.id.tv_inverter);
        tv_powerswitch = view.findViewById(R.id.tv_powerswitch);


        iv_waterpump = view.findViewById(R.id.iv_waterpump);
        iv_nightmode = view.findViewById(R.id.iv_nightmode);
        iv_inverter = view.findViewById(R.id.iv_inverter);
        iv_powerswitch = view.findViewById(R.id.iv_powerswitch);

        view.findViewById(R.id.nightmode_layout).setOnClickListener(this);
        view.findViewById(R.id.inverter_layout).setOnClickListener(this);
        view.findViewById(R.id.powerswitch_layout).setOnClickListener(this);


        view.findViewById(R.id.waterpump_layout).setOnTouchListener(this);

    }

    /**
     * Restyles panels and buttons from the stored theme on every onStart, so a theme changed on
     * another screen shows on return; it goes through getView(), so it may only run after
     * onCreateView has returned a view.
     */
    private void setAppTheme() {
        // Only a stored 0 picks the dark set; any other value falls to the light set. Button text
        // gets a ColorStateList, so its colour still follows the selected flag set from device
        // replies.
        if (PreferencesUtil.getAppTheme(context) == 0) {//黑色主题
            getView().findViewById(R.id.battery_layout).setBackground(resources.getDrawable(R.drawable.control_bg_black_selector));
            getView().findViewById(R.id.tank_layout).setBackground(resources.getDrawable(R.drawable.control_bg_black_selector));
            getView().findViewById(R.id.inverterinfo_layout).setBackground(resources.getDrawable(R.drawable.control_bg_black_selector));

            ((TextView) getView().findViewById(R.id.tv_batteryname)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) getView().findViewById(R.id.tv_batteryvoltage)).setTextColor(resources.getColor(R.color.colorWhite));

            ((TextView) getView().findViewById(R.id.tv_tanklevel)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) getView().findViewById(R.id.tv_tankname)).setTextColor(resources.getColor(R.color.colorWhite));

            ((TextView) getView().findViewById(R.id.tv_invertername)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) getView().findViewById(R.id.tv_inverterpower)).setTextColor(resources.getColor(R.color.colorWhite));

            ((TextView) getView().findViewById(R.id.tv_airname)).setTextColor(resources.getColor(R.color.colorContorlDisableTextBlack));
            ((TextView) getView().findViewById(R.id.tv_airtempature)).setTextColor(resources.getColor(R.color.colorContorlDisableTextBlack));

            getView().findViewById(R.id.nightmode_layout).setBackground(resources.getDrawable(R.drawable.control_bg_black_selector));
            getView().findViewById(R.id.inverter_layout).setBackground(resources.getDrawable(R.drawable.control_bg_black_selector));
            getView().findViewById(R.id.powerswitch_layout).setBackground(resources.getDrawable(R.drawable.control_bg_black_selector));
            getView().findViewById(R.id.waterpump_layout).setBackground(resources.getDrawable(R.drawable.control_bg_black_selector));

            ((TextView) getView().findViewById(R.id.tv_powerswitch)).setTextColor(resources.getColorStateList(R.color.control_textcolor_black_selector));
            ((ImageView) getView().findViewById(R.id.iv_waterpump)).setImageResource(R.drawable.iv_waterpump_black_selector);
            ((TextView) getView().findViewById(R.id.tv_waterpump)).setTextColor(resources.getColorStateList(R.color.control_textcolor_black_selector));
            ((ImageView) getView().findViewById(R.id.iv_nightmode)).setImageResource(R.drawable.iv_nightmode_black_selector);
            ((TextView) getView().findViewById(R.id.tv_nightmode)).setTextColor(resources.getColorStateList(R.color.control_textcolor_black_selector));
            ((ImageView) getView().findViewById(R.id.iv_inverter)).setImageResource(R.drawable.iv_inverter_black_selector);
            ((TextView) getView().findViewById(R.id.tv_inverter)).setTextColor(resources.getColorStateList(R.color.control_textcolor_black_selector));
        } else {//白色主题
            getView().findViewById(R.id.battery_layout).setBackground(resources.getDrawable(R.drawable.control_bg_white_selector));
            getView().findViewById(R.id.tank_layout).setBackground(resources.getDrawable(R.drawable.control_bg_white_selector));
            getView().findViewById(R.id.inverterinfo_layout).setBackground(resources.getDrawable(R.drawable.control_bg_white_selector));

            ((TextView) getView().findViewById(R.id.tv_batteryname)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) getView().findViewById(R.id.tv_batteryvoltage)).setTextColor(resources.getColor(R.color.colorBlack));

            ((TextView) getView().findViewById(R.id.tv_tanklevel)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) getView().findViewById(R.id.tv_tankname)).setTextColor(resources.getColor(R.color.colorBlack));

            ((TextView) getView().findViewById(R.id.tv_invertername)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) getView().findViewById(R.id.tv_inverterpower)).setTextColor(resources.getColor(R.color.colorBlack));

            ((TextView) getView().findViewById(R.id.tv_airname)).setTextColor(resources.getColor(R.color.colorContorlDisableTextWhite));
            ((TextView) getView().findViewById(R.id.tv_airtempature)).setTextColor(resources.getColor(R.color.colorContorlDisableTextWhite));


            getView().findViewById(R.id.nightmode_layout).setBackground(resources.getDrawable(R.drawable.control_bg_white_selector));
            getView().findViewById(R.id.inverter_layout).setBackground(resources.getDrawable(R.drawable.control_bg_white_selector));
            getView().findViewById(R.id.powerswitch_layout).setBackground(resources.getDrawable(R.drawable.control_bg_white_selector));
            getView().findViewById(R.id.waterpump_layout).setBackground(resources.getDrawable(R.drawable.control_bg_white_selector));

            ((TextView) getView().findViewById(R.id.tv_powerswitch)).setTextColor(resources.getColorStateList(R.color.control_textcolor_white_selector));
            ((ImageView) getView().findViewById(R.id.iv_waterpump)).setImageResource(R.drawable.iv_waterpump_white_selector);
            ((TextView) getView().findViewById(R.id.tv_waterpump)).setTextColor(resources.getColorStateList(R.color.control_textcolor_white_selector));
            ((ImageView) getView().findViewById(R.id.iv_nightmode)).setImageResource(R.drawable.iv_nightmode_white_selector);
            ((TextView) getView().findViewById(R.id.tv_nightmode)).setTextColor(resources.getColorStateList(R.color.control_textcolor_white_selector));
            ((ImageView) getView().findViewById(R.id.iv_inverter)).setImageResource(R.drawable.iv_inverter_white_selector);
            ((TextView) getView().findViewById(R.id.tv_inverter)).setTextColor(resources.getColorStateList(R.color.control_textcolor_white_selector));
        }

    }

    /*****************************
     * 控件监听
     ****************************/

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.battery_layout: {//电池电压信息
                startNewActivity(BatterySetUpActivity.class);
            }
            break;
            case R.id.tank_layout: {//水箱水位信息
                startNewActivity(WaterTankInfoActivity.class);
            }
            break;
            case R.id.inverterinfo_layout: {//逆变器信息
                startNewActivity(InverterInfoActivity.class);
            }
            break;
            // Unlike night mode and inverter, this button is not blocked when the master switch is
            // off, because it is the button that turns the switch on; passing true asks for
            // confirmation before turning it off.
            case R.id.powerswitch_layout: {//总开关
                if (parentActivity.isControling()) {
                    LogUtil.d(TAG, "控制 总开关 正在...");
                    return;
                }
                //开启或关闭户内总开关
                controlMasterSwitch(true);

            }
            break;
            case R.id.nightmode_layout: {//夜晚模式开关
                if (parentActivity.isControling()) {
                    LogUtil.d(TAG, "控制 夜间模式 正在...");
                    return;
                }
                if (systemStatusTwo == null || systemStatusTwo.getPowerswitch() == 0) {//查询不到主开关状态或者主开关已关闭
                    //提示 主开关未开启
                    showHintDialog(getString(R.string.toast_masterswith_close));
                    return;
                }
                //开启或关闭夜晚模式
                controlNightMode();

            }
            break;
            case R.id.inverter_layout: {//逆变器开关
                if (parentActivity.isControling()) {
                    LogUtil.d(TAG, "控制 逆变器 正在...");
                    return;
                }
                if (systemStatusTwo == null || systemStatusTwo.getPowerswitch() == 0) {//查询不到主开关状态或者主开关已关闭
                    //提示 主开关未开启
                    showHintDialog(getString(R.string.toast_masterswith_close));
                    return;
                }
                //开启或关闭逆变器
                controlInverter();
            }
            break;
        }
    }

    /**
     * 水泵开关
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Every path returns false, so the layout's own touch handling still runs after this
        // listener.
        LogUtil.d(TAG,"onTouch："+event.getAction());
        switch (view.getId()){
            case R.id.waterpump_layout:{
                // Press: remember the time and queue the long-press message 500 ms ahead.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {//触摸按下监听
                    lastcontroltime = System.currentTimeMillis();
                    handler.sendEmptyMessageDelayed(msg_press_waterpump, 500);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {//触摸松开监听

                    // Release: under 500 ms counts as a tap. Example: down at t and up at t+300 ms
                    // removes the still-queued long-press message and toggles the pump normally;
                    // up at t+800 ms finds the long-press message already handled and sends the
                    // long-press release command instead.
                    if (System.currentTimeMillis() - lastcontroltime < 500) {
                        //单击
                        LogUtil.d(TAG, "水泵 单击");
                        // Removing the queued message keeps a tap from also firing the long-press
                        // open.
                        if (handler.hasMessages(msg_press_waterpump))
                            handler.removeMessages(msg_press_waterpump);

                        if (parentActivity.isControling()) {
                            LogUtil.d(TAG, "控制 水泵单击 正在...");
                            return false;
                        }

                        if (systemStatusTwo == null || systemStatusTwo.getPowerswitch() == 0) {//查询不到主开关状态或者主开关已关闭
                            //提示 主开关未开启
                            showHintDialog(getString(R.string.toast_masterswith_close));
                            return false;
                        }
                        //普通开关水泵
                        controlWaterPump();
                    } else {
                        //长按
                        LogUtil.d(TAG, "水泵 长按结束");

                        // If the long-press open sent at 500 ms still awaits its reply when the
                        // finger lifts, this check drops the release and no close command follows.
                        if (parentActivity.isControling()) {
                            LogUtil.d(TAG, "控制 水泵长按松开 正在...");
                            return false;
                        }
                        if (systemStatusTwo == null || systemStatusTwo.getPowerswitch() == 0) {//查询不到主开关状态或者主开关已关闭
                            //提示 主开关未开启
                            showHintDialog(getString(R.string.toast_masterswith_close));
                            return false;
                        }

                        //强力关闭水泵
                        controlStrongCloseWaterPump();
                    }
                }
            }
            break;
        }
        return false;
    }


    /*********************************
     * 自动轮询显示电池、水箱
     * 定时任务
     *********************************/

    @Override
    public void onStart() {
        super.onStart();
        // Runs on each start, after the view exists.
        setAppTheme();
        startTimerTask();
        // Registered here and unregistered in onStop, so replies that arrive while the screen is
        // stopped are not seen and the caches keep their last values.
        EventBus.getDefault().register(this);
    }

    /**
     * 定时任务
     * 轮询更新抬头
     */
    private void startTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                LogUtil.i(TAG, "定时任务进行....");

                // run() executes on the Timer's own thread, so it only posts a message and leaves
                // the view work to the Handler.
                handler.sendEmptyMessage(msg_normal_handler);
            }
        };
        // First tick after 200 ms, then one every 1500 ms; each panel therefore switches every 1.5
        // s and comes back to the same battery or tank every 3 s.
        timer.schedule(timerTask, 200, 1500);
    }

    /**
     * Each call flips both alternation flags and redraws the battery panel, then the tank panel,
     * from the cached xcm16Status and systemStatusTwo; data that arrived since the last tick first
     * appears here.
     */
    private void pollingShowDevice() {
        if (currentshowbattery == 0) {
            currentshowbattery = 1;
            tv_batteryname.setText(R.string.title_housebattery);
            // No XCM16 reply yet: dashes in the alarm colour with the alarm icon.
            if (xcm16Status == null) {
                tv_batteryvoltage.setText("---");
                tv_batteryvoltage.setTextColor(resources.getColor(R.color.coloralarm));
                iv_batteryicon.setImageResource(R.mipmap.battery_alarm_icon);
            } else {
                // The raw value is divided by 10 and printed with one decimal: 128 shows as 12.8V.
                // String.format uses the default locale, so the decimal mark can be a comma.
                tv_batteryvoltage.setText(String.format("%.1fV" , (double)xcm16Status.getBackbatteryvoltage()/10.0));
                if (PreferencesUtil.getAppTheme(context) == 0) {
                    tv_batteryvoltage.setTextColor(resources.getColor(R.color.colorWhite));
                } else {
                    tv_batteryvoltage.setTextColor(resources.getColor(R.color.colorBlack));
                }
                iv_batteryicon.setImageResource(R.mipmap.battery_icon);
            }
        } else {
            currentshowbattery = 0;
            tv_batteryname.setText(R.string.title_startbattery);
            if (xcm16Status == null) {
                tv_batteryvoltage.setText("---");
                tv_batteryvoltage.setTextColor(resources.getColor(R.color.coloralarm));
                iv_batteryicon.setImageResource(R.mipmap.battery_alarm_icon);
            } else {
                // Same scaling for the start battery: 131 shows as 13.1V.
                tv_batteryvoltage.setText(String.format("%.1fV" , (double)xcm16Status.getStartbatteryvoltage()/10.0));
                if (PreferencesUtil.getAppTheme(context) == 0) {
                    tv_batteryvoltage.setTextColor(resources.getColor(R.color.colorWhite));
                } else {
                    tv_batteryvoltage.setTextColor(resources.getColor(R.color.colorBlack));
                }
                iv_batteryicon.setImageResource(R.mipmap.battery_icon);
            }

        }

        if (currentshowwatertank == 0) {
            currentshowwatertank = 1;
            tv_tankname.setText(R.string.title_tank_clean);//新水
            iv_tankicon.setImageResource(R.mipmap.tank_fresh);

            // Both caches must be present; if either is missing the panel shows dashes.
            if (xcm16Status != null && systemStatusTwo != null) {
                if (systemStatusTwo.isXcm16connectstatus() == false || xcm16Status.getWaterlevel1() == 127) {//水位传感器未连接或连接断开
                    tv_tanklevel.setText("---");
                    tv_tanklevel.setTextColor(resources.getColor(R.color.coloralarm));
                } else {
                    // Levels outside 0 to 100 also show dashes. The return ends the method, which
                    // skips nothing because the tank panel is drawn last.
                    if(xcm16Status.getWaterlevel1() < 0 || xcm16Status.getWaterlevel1() > 100){
                        tv_tanklevel.setText("---");
                        tv_tanklevel.setTextColor(resources.getColor(R.color.coloralarm));
                        return;
                    }
                    // Shows the level as a percent: 42 gives 42%. A level 1 of 0 is drawn in the
                    // alarm colour.
                    tv_tanklevel.setText(String.format("%d%%" , xcm16Status.getWaterlevel1()));
                    //进行判断 : 水位为 0 则显示警报色
                    if (xcm16Status.getWaterlevel1() == 0) {
                        tv_tanklevel.setTextColor(resources.getColor(R.color.coloralarm));
                    } else {
                        if (PreferencesUtil.getAppTheme(context) == 0) {
                            tv_tanklevel.setTextColor(resources.getColor(R.color.colorWhite));
                        } else {
                            tv_tanklevel.setTextColor(resources.getColor(R.color.colorBlack));
                        }
                    }
                }
            } else {//不存在水位值
                tv_tanklevel.setText("---");
                tv_tanklevel.setTextColor(resources.getColor(R.color.coloralarm));
            }
        } else {
            // Level 2 goes through the same checks, but here the alarm colour marks a high level,
            // not an empty one.
            currentshowwatertank = 0;
            tv_tankname.setText(R.string.title_tank_gray);//灰水
            iv_tankicon.setImageResource(R.mipmap.tank_grey);

            if (xcm16Status != null && systemStatusTwo != null) {
                if (systemStatusTwo.isXcm16connectstatus() == false || xcm16Status.getWaterlevel2() == 127) {
                    tv_tanklevel.setText("---");
                    tv_tanklevel.setTextColor(resources.getColor(R.color.coloralarm));
                } else {
                    if(xcm16Status.getWaterlevel2() < 0 || xcm16Status.getWaterlevel2() > 100){
                        tv_tanklevel.setText("---");
                        tv_tanklevel.setTextColor(resources.getColor(R.color.coloralarm));
                        return;
                    }
                    // Example: 80 shows 80% in the alarm colour, 74 shows 74% in the theme colour.
                    tv_tanklevel.setText(String.format("%d%%" , xcm16Status.getWaterlevel2()));
                    //进行判断 : 不低于 3/4 则显示警报色
                    if (xcm16Status.getWaterlevel2() >= 75) {
                        tv_tanklevel.setTextColor(resources.getColor(R.color.coloralarm));
                    } else {
                        if (PreferencesUtil.getAppTheme(context) == 0) {
                            tv_tanklevel.setTextColor(resources.getColor(R.color.colorWhite));
                        } else {
                            tv_tanklevel.setTextColor(resources.getColor(R.color.colorBlack));
                        }
                    }
                }
            } else {//不存在水位值
                tv_tanklevel.setText("---");
                tv_tanklevel.setTextColor(resources.getColor(R.color.coloralarm));
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the ticks but not the Timer thread; a tick already posted to the Handler can still
        // redraw once.
        timerTask.cancel();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends the Timer's thread; no task can be scheduled on it afterwards.
        timer.cancel();
        // A pending control timeout would resend its command after the screen is gone.
        handler.removeCallbacksAndMessages(null);
    }


    /*****************************************************************
     * 订阅设备响应消息
     ****************************************************************/

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveDeviceResponse(ResponsePackage rp){
        // EventBus delivers on the main thread, so the handlers below update views directly.
        // Config replies reach an empty handler, and other command types are ignored.
        LogUtil.d(TAG,"收到响应");

        switch(rp.getCommendType()){
            case COMMAND_QUERY_RESPONSE_TYPE:{//查询指令回应
                queryDeviceResponse(rp);
            }
            break;
            case COMMAND_CONFIG_RESPONSE_TYPE:{//配置指令回应
                configDeviceResponse(rp);
            }
            break;
            case COMMAND_CONTROL_RESPONSE_TYPE:{//控制指令回应
                controlDeviceResponse(rp);
            }
            break;
        }
    }

    //QUERY 设备响应消息
    private void queryDeviceResponse(ResponsePackage rp) {
        // Only replies with status 0x00 are parsed; a failed query leaves the previous cached
        // object in place.
        switch (rp.getOperationType()) {
            case Operation_Query_TemperatureUnit_Type:{//查询 温度单位
                if (rp.getResponseStatus() == 0x00){//成功
                    displayTemperatureUnit(rp);
                }
            }
            break;
            case Operation_Query_SystemStatusOne_Type: {//查询 系统状态数据1
                if (rp.getResponseStatus() == 0x00) {//成功
                    displaySystemStatusOne(rp);
                }
            }
            break;
            case Operation_Query_SystemStatusTwo_Type: {//查询 系统状态数据2
                if (rp.getResponseStatus() == 0x00) {//成功
                    displaySystemStatusTwo(rp);
                }
            }
            break;
            case Operation_Query_COMBIStatus_Type: {//查询 逆变器状态
                if (rp.getResponseStatus() == 0x00) {//成功
                    displayCOMBIStatus(rp);
                }
            }
            break;
            case Operation_Query_XCM16Status_Type: {//查询 XCM16状态信息
                if (rp.getResponseStatus() == 0x00) {//成功
                    displayXCM16Status(rp);
                }
            }
            break;
        }
    }



    //CONTROL 设备响应消息
    private void controlDeviceResponse(ResponsePackage rp) {
        // Every control case does the same steps: drop any pending deadline message and release
        // the controlling lock. Then, on status 0x00, it applies the recorded target to the cache
        // and the button; on any other status it shows a toast.
        LogUtil.d(TAG,"控制 响应："+rp.getOperationType() + " === " + rp.getResponseStatus());
        switch (rp.getOperationType()) {
            case Operation_Control_PowerSwitch_Type:{//控制 主开关
                // removeMessages removes every queued deadline, whatever operation it carries, so
                // the command is not sent again.
                if (handler.hasMessages(msg_handler_control_timeout)) {
                    handler.removeMessages(msg_handler_control_timeout);
                }
                parentActivity.setControling(false);

                if (rp.getResponseStatus() == 0x00){//成功
                    // Written into the cache so the next tap computes its toggle from the new
                    // state; the next second-status query reply replaces the cache anyway.
                    if (systemStatusTwo != null) {
                        systemStatusTwo.setPowerswitch(setpowerswitch);
                    }
                    // setpowerswitch holds the value sent by closeOrOpenMasterSwitch: 0 clears the
                    // selected state, 1 sets it.
                    if(setpowerswitch == 0){//关闭主开关
                        tv_powerswitch.setSelected(false);
                        iv_powerswitch.setSelected(false);
                    }else{//开启主开关
                        tv_powerswitch.setSelected(true);
                        iv_powerswitch.setSelected(true);
                    }
                }else{//失败
                    ToastUtil.show(context , getString(R.string.toast_response_failed));
                }
            }
            break;
            case Operation_Control_NightModel_Type:{//控制 夜晚模式
                if (handler.hasMessages(msg_handler_control_timeout)) {
                    handler.removeMessages(msg_handler_control_timeout);
                }
                parentActivity.setControling(false);
                if (rp.getResponseStatus() == 0x00){//成功
                    if (systemStatusTwo != null) {
                        systemStatusTwo.setNightmodel(setnightmodel);
                    }
                    if(setnightmodel == 0){//关闭夜晚模式开关
                        tv_nightmode.setSelected(false);
                        iv_nightmode.setSelected(false);
                    }else{//开启夜晚模式开关
                        tv_nightmode.setSelected(true);
                        iv_nightmode.setSelected(true);
                    }
                }else{//失败
                    ToastUtil.show(context , getString(R.string.toast_response_failed));
                }
            }
            break;
            case Operation_Control_Interver_Type:{//控制 逆变器
                if (handler.hasMessages(msg_handler_control_timeout)) {
                    handler.removeMessages(msg_handler_control_timeout);
                }
                parentActivity.setControling(false);
                if (rp.getResponseStatus() == 0x00){//成功
                    if (systemStatusTwo != null) {
                        systemStatusTwo.setInverterstatus(setinverter);
                    }
                    if(setinverter == 0){//断开逆变器
                        tv_inverter.setSelected(false);
                        iv_inverter.setSelected(false);
                    }else{//开启逆变器
                        tv_inverter.setSelected(true);
                        iv_inverter.setSelected(true);
                    }
                }else{//失败
                    ToastUtil.show(context , getString(R.string.toast_response_failed));
                }
            }
            break;
            // The three pump operations share one handler. setwaterpump is 0, 1 or 2 depending on
            // which was sent, and both 1 and 2 select the button.
            case Operation_Control_WaterPump_Type:
            case Operation_Control_WaterPump_StrongClose_Type:
            case Operation_Control_WaterPump_StrongOpen_Type:{//控制 水泵
                if (handler.hasMessages(msg_handler_control_timeout)) {
                    handler.removeMessages(msg_handler_control_timeout);
                }
                parentActivity.setControling(false);
                if (rp.getResponseStatus() == 0x00){//成功
                    if (systemStatusTwo != null) {
                        systemStatusTwo.setWaterpumpstatus(setwaterpump);
                    }
                    if(setwaterpump == 0){//关闭 水泵
                        tv_waterpump.setSelected(false);
                        iv_waterpump.setSelected(false);
                    }else{//打开 水泵
                        tv_waterpump.setSelected(true);
                        iv_waterpump.setSelected(true);
                    }
                }else{//失败
                    ToastUtil.show(context , getString(R.string.toast_response_failed));
                }
            }
            break;
        }
    }

    //CONFIG 设备响应消息
    private void configDeviceResponse(ResponsePackage rp) {

    }




    /******************************************************************
     * 查询响应 设备结果显示
     ******************************************************************/

    //Operation_Query_TemperatureUnit_Type	/* 查询 温度单位 */
    protected void displayTemperatureUnit(ResponsePackage rp){
        // Parsed into a new object first and only then assigned, so the field never holds a
        // half-filled reply.
        ResponseTemperatureUnit temperatureUnit_tep = new ResponseTemperatureUnit();
        temperatureUnit_tep.parseResponsePackage(rp);

        temperatureUnit = temperatureUnit_tep;
    }

    //Operation_Query_SystemStatusOne_Type	/* 查询 系统状态数据1 */
    protected void displaySystemStatusOne(ResponsePackage rp){
        ResponseSystemStatusOne systemStatusOne_tep = new ResponseSystemStatusOne();
        systemStatusOne_tep.parseResponsePackage(rp);

        systemStatusOne = systemStatusOne_tep;
    }

    //Operation_Query_SystemStatusTwo_Type	/* 查询 系统状态数据 */
    protected void displaySystemStatusTwo(ResponsePackage rp){
        // Each successful reply replaces the whole cache and redraws all four button states from
        // it.
        ResponseSystemStatusTwo systemStatusTwo_tep = new ResponseSystemStatusTwo();
        systemStatusTwo_tep.parseResponsePackage(rp);

        systemStatusTwo = systemStatusTwo_tep;


        //底部按钮状态显示
        tv_powerswitch.setSelected(systemStatusTwo_tep.getPowerswitch() == 1);
        iv_powerswitch.setSelected(systemStatusTwo_tep.getPowerswitch() == 1);
        // The pump counts as on for any value of 1 or more, so the long-press value 2 also selects
        // it; the other three buttons need exactly 1.
        tv_waterpump.setSelected(systemStatusTwo_tep.getWaterpumpstatus() >= 1);
        iv_waterpump.setSelected(systemStatusTwo_tep.getWaterpumpstatus() >= 1);
        tv_nightmode.setSelected(systemStatusTwo_tep.getNightmodel() == 1);
        iv_nightmode.setSelected(systemStatusTwo_tep.getNightmodel() == 1);
        tv_inverter.setSelected(systemStatusTwo_tep.getInverterstatus() == 1);
        iv_inverter.setSelected(systemStatusTwo_tep.getInverterstatus() == 1);

    }

    //Operation_Query_COMBIStatus_Type		/* 查询 逆变器状态 */
    protected void displayCOMBIStatus(ResponsePackage rp){
        // Load power is shown only when systemStatusTwo is known and reports the combi1 link. A
        // COMBI reply that comes before the first second-status reply shows dashes until the next
        // COMBI reply.
        ResponseCOMBIStatus combiStatus_tep = new ResponseCOMBIStatus();
        combiStatus_tep.parseResponsePackage(rp);

        combiStatus = combiStatus_tep;


        //逆变器信息显示

        if(systemStatusTwo == null){
            tv_inverterpower.setText("---");
            tv_inverterpower.setTextColor(resources.getColor(R.color.coloralarm));
        }else{
            if(systemStatusTwo.isCombi1connectstatus() == false){//逆变器未连接
                tv_inverterpower.setText("---");
                tv_inverterpower.setTextColor(resources.getColor(R.color.coloralarm));
            }else{
                // Example: a load power of 350 shows as 350W in the theme colour.
                tv_inverterpower.setText(String.format("%dW" , combiStatus_tep.getLoadpower()));
                if (PreferencesUtil.getAppTheme(context) == 0) {
                    tv_inverterpower.setTextColor(resources.getColor(R.color.colorWhite));
                } else {
                    tv_inverterpower.setTextColor(resources.getColor(R.color.colorBlack));
                }
            }
        }



    }

    /**
     * Only caches the reply; pollingShowDevice draws it on its next tick, up to 1.5 s later.
     */
    protected void displayXCM16Status(ResponsePackage rp){
        ResponseXCM16Status xcm16Status_tep = new ResponseXCM16Status();
        xcm16Status_tep.parseResponsePackage(rp);

        xcm16Status = xcm16Status_tep;

    }


    /******************************************************************
     * 控制 设备命令操作
     ******************************************************************/

    //开启或关闭夜晚模式
    private void controlNightMode() {
        // Without a second-status reply there is no current state to toggle from, so a not-loaded
        // toast is shown and nothing is sent.
        if (systemStatusTwo == null) {
            ToastUtil.show(context, getString(R.string.toast_data_noload));
            return;
        }
        // Toggle: a current value of 1 sends 0, any other value sends 1.
        setnightmodel = (systemStatusTwo.getNightmodel() == 1) ? 0 : 1;
        byte[] data = new byte[1];
        data[0] = (byte) setnightmodel;

        // The operation enum given here is the one controlDeviceResponse switches on and the one
        // goControlTimeOut stores for a resend.
        RequestControlDevice requestControlDevice = new RequestControlDevice(
                "FFFF", ProtocolConstant.Device_ID, "010F", data,
                UserOperationTypeEnum.Operation_Control_NightModel_Type);
        // Sent to the address of ProtocolConstant.Connect_Device; the lock and deadline are set
        // only after the send call returns.
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestControlDevice.getProtocolPackage());

        goControlTimeOut(UserOperationTypeEnum.Operation_Control_NightModel_Type);

    }

    //开启或关闭户内总开关
    private void controlMasterSwitch(boolean isNeedconfirm) {
        // isNeedconfirm is true for a tap and false for a timeout resend, so a resent off command
        // does not open the dialog again.
        if (systemStatusTwo == null) {
            ToastUtil.show(context, getString(R.string.toast_data_noload));
            return;
        }
        // A cached 0 turns the switch on at once with no dialog; any other value takes the off
        // path.
        if(systemStatusTwo.getPowerswitch() == 0){//开启
            closeOrOpenMasterSwitch(1);
        }else{//关闭
            if(isNeedconfirm){
                confirmCloseMasterSwitch();
            }else{
                closeOrOpenMasterSwitch(0);
            }
        }
    }
    /**
     * isOpen is 1 to turn on and 0 to turn off; it is stored in setpowerswitch before sending so
     * the reply handler can apply it.
     */
    private void closeOrOpenMasterSwitch(int isOpen){
        setpowerswitch = isOpen;
        byte[] data = {(byte) setpowerswitch};

        RequestControlDevice requestControlDevice = new RequestControlDevice(
                "FFFF", ProtocolConstant.Device_ID, "010E", data,
                UserOperationTypeEnum.Operation_Control_PowerSwitch_Type);
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestControlDevice.getProtocolPackage());

        goControlTimeOut(UserOperationTypeEnum.Operation_Control_PowerSwitch_Type);
    }
    /**
     * Any dialog still open is dismissed first, so only one confirmation is on screen.
     */
    private void confirmCloseMasterSwitch(){
        if (promptDialog != null) {
            promptDialog.dismiss();
            promptDialog = null;
        }
        promptDialog = new PromptDialog(getActivity(), getString(R.string.hint_shutdown_masterswitch));
        promptDialog.setOnPromptListener(this);
        promptDialog.show();
    }
    @Override
    public void onPrompt(int which) {
        // Dismisses the dialog for any answer, and only which == 1 sends the off command; this
        // path does not check the controlling lock.
        if (promptDialog != null) {
            promptDialog.dismiss();
            promptDialog = null;
        }

        if(which == 1){
            closeOrOpenMasterSwitch(0);
        }
    }

    //开启或关闭逆变器
    private void controlInverter() {
        // Same pattern as night mode: no cache means a toast and no send.
        if (systemStatusTwo == null) {
            ToastUtil.show(context, getString(R.string.toast_data_noload));
            return;
        }

        // A current inverter status of 1 sends 0; any other value sends 1.
        setinverter = (systemStatusTwo.getInverterstatus() == 1) ? 0 : 1;
        byte[] data = new byte[1];
        data[0] = (byte) setinverter;

        RequestControlDevice requestControlDevice = new RequestControlDevice(
                "FFFF", ProtocolConstant.Device_ID, "0111", data,
                UserOperationTypeEnum.Operation_Control_Interver_Type);
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestControlDevice.getProtocolPackage());

        goControlTimeOut(UserOperationTypeEnum.Operation_Control_Interver_Type);

    }

    //开启或关闭水泵（底部按钮针对新水控制水泵开关）
    private void controlWaterPump() {
        // The checks run in this order, and each one that fails ends the call with a message: no
        // data, low-voltage alarm value 2, water sensor reading 127, then an empty tank while the
        // pump is off.
        if (systemStatusTwo == null || xcm16Status == null) {
            ToastUtil.show(context, getString(R.string.toast_data_noload));
            return;
        }

        if (xcm16Status.getLowvoltagealarm() == 2) {//低压警报存在
            showHintDialog(getString(R.string.toast_dclowvoltage_alarm));
            return;
        }

        if (xcm16Status.getWaterlevel1() == 127) {
            ToastUtil.show(context, getString(R.string.toast_watersensor_disconnected));
            return;
        }

        //水泵未开启且水箱无水，提示水箱为空
        if (systemStatusTwo.getWaterpumpstatus() <= 0 && xcm16Status.getWaterlevel1() <= 0) {
            ToastUtil.show(context, getString(R.string.toast_watertank_empty));
            return;
        }

        // Toggle from the cached pump status: 1 sends 0, and any other value, including the 2 left
        // by a long-press open, sends 1. Example: status 2 with level 30 passes the empty check
        // and sends 1.
        setwaterpump = (systemStatusTwo.getWaterpumpstatus() == 1) ? 0 : 1;
        byte[] data = new byte[1];
        data[0] = (byte) setwaterpump;

        // The three pump commands pass the same command code string and differ only in the data
        // byte and the operation enum.
        RequestControlDevice requestControlDevice = new RequestControlDevice(
                "FFFF", ProtocolConstant.Device_ID, "011A", data,
                UserOperationTypeEnum.Operation_Control_WaterPump_Type);
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestControlDevice.getProtocolPackage());

        goControlTimeOut(UserOperationTypeEnum.Operation_Control_WaterPump_Type);

    }

    //强力关闭水泵
    private void controlStrongCloseWaterPump() {
        // Runs on a long-press release; the data, alarm and sensor checks match those in
        // controlWaterPump.
        if (systemStatusTwo == null || xcm16Status == null) {
            ToastUtil.show(context, getString(R.string.toast_data_noload));
            return;
        }
        if (xcm16Status.getLowvoltagealarm() == 2) {//低压警报存在
            showHintDialog(getString(R.string.toast_dclowvoltage_alarm));
            return;
        }
        if (xcm16Status.getWaterlevel1() == 127) {
            ToastUtil.show(context, getString(R.string.toast_watersensor_disconnected));
            return;
        }

        //水箱有水时不进行强力控制
        if (xcm16Status.getWaterlevel1()  > 0) {
            // When water level 1 is above 0 it returns without a message and without raising the
            // lock, so the release does nothing.
            return;
        }

        // Sends 0 under the strong-close operation, so a successful reply clears the pump button.
        setwaterpump = 0;
        byte[] data = new byte[1];
        data[0] = (byte) setwaterpump;

        RequestControlDevice requestControlDevice = new RequestControlDevice(
                "FFFF", ProtocolConstant.Device_ID, "011A", data,
                UserOperationTypeEnum.Operation_Control_WaterPump_StrongClose_Type);
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestControlDevice.getProtocolPackage());

        goControlTimeOut(UserOperationTypeEnum.Operation_Control_WaterPump_StrongClose_Type);
    }

    //强力开启水泵
    private void controlStrongOpenWaterPump() {
        if (systemStatusTwo == null || xcm16Status == null) {
            ToastUtil.show(context, getString(R.string.toast_data_noload));
            return;
        }
        if (xcm16Status.getLowvoltagealarm() == 2) {//低压警报存在
            showHintDialog(getString(R.string.toast_dclowvoltage_alarm));
            return;
        }
        if (xcm16Status.getWaterlevel1() == 127) {
            ToastUtil.show(context, getString(R.string.toast_watersensor_disconnected));
            return;
        }

        //水箱有水时不进行强力控制
        if (xcm16Status.getWaterlevel1()  > 0) {
            return;
        }

        // Sends 2 under the strong-open operation; a successful reply stores 2 in the cache, which
        // selects the pump button, and a following tap then sends 1, not 0.
        setwaterpump = 2;
        byte[] data = new byte[1];
        data[0] = (byte) setwaterpump;

        RequestControlDevice requestControlDevice = new RequestControlDevice(
                "FFFF", ProtocolConstant.Device_ID, "011A", data,
                UserOperationTypeEnum.Operation_Control_WaterPump_StrongOpen_Type);
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestControlDevice.getProtocolPackage());

        goControlTimeOut(UserOperationTypeEnum.Operation_Control_WaterPump_StrongOpen_Type);

    }

    //显示提示Dialog
    private void showHintDialog(String msg){
        // Only one hint dialog is kept; the old one is dismissed before the new message is shown.
        if (hintDialog != null) {
            hintDialog.dismiss();
            hintDialog = null;
        }
        hintDialog = new HintDialog(getActivity(), msg, getString(R.string.title_yes));
        hintDialog.show();
    }


    //开始控制计时监控
    private void goControlTimeOut(UserOperationTypeEnum uote){
        // Raises the lock first, so the tap handlers ignore input until a reply or this deadline
        // arrives.
        parentActivity.setControling(true);
        //超时 记录
        Message msg = handler.obtainMessage();
        msg.what = msg_handler_control_timeout;
        Bundle bundle = new Bundle();
        // The enum is stored as a Serializable, which every Java enum is, and controlTimeOut reads
        // it back.
        bundle.putSerializable("operation",uote);
        msg.setData(bundle);
        // One-second deadline: a control reply within it removes this message; otherwise
        // controlTimeOut sends the command again.
        handler.sendMessageDelayed(msg, 1000);
    }
    //超时处理
    private void controlTimeOut(Message msg){
        // The command is no longer outstanding; a resend sets the flag again, a refused one leaves
        // the controls free.
        parentActivity.setControling(false);
        Bundle bundleData = msg.getData();
        if(bundleData == null){
            return;
        }
        UserOperationTypeEnum uote = (UserOperationTypeEnum) bundleData.getSerializable("operation");
        LogUtil.d(TAG,"控制 超时："+uote);
        // Each case re-runs the command method, which re-reads the caches, repeats its own checks
        // and sets a new deadline if it sends; the master-off check made at the tap is not
        // repeated. With no reply and an unchanged cache, a toggle recomputes the same target, so
        // the command repeats every second until a reply arrives or a check fails.
        switch(uote){
            case Operation_Control_PowerSwitch_Type:{
                controlMasterSwitch(false);
            }
            break;
            case Operation_Control_NightModel_Type:{
                controlNightMode();
            }
            break;
            case Operation_Control_Interver_Type:{
                controlInverter();
            }
            break;
            case Operation_Control_WaterPump_Type:{
                controlWaterPump();
            }
            break;
            case Operation_Control_WaterPump_StrongClose_Type:{
                controlStrongCloseWaterPump();
            }
            break;
            case Operation_Control_WaterPump_StrongOpen_Type:{
                controlStrongOpenWaterPump();
            }
            break;
        }
    }
}
