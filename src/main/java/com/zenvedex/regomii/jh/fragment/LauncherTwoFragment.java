/*
 * Shows a screen of toggle tiles for the main, ambient, awning and outdoor lights, TV, fridge and
 * heat, and sends control packets through BLEProxy when they are tapped. Each tile's selected
 * state follows a cached device status. Query responses arriving on EventBus fill two cached
 * snapshots. A tap checks those snapshots, works out a target value from the cached status, sends
 * a one-byte command and starts a one-second timeout on the handler. A control response cancels
 * that timeout, clears the host activity's in-flight flag and, on success, writes the target back
 * into the cache and repaints the tile; with no response, the timeout reruns the same control
 * method.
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
import com.zenvedex.netprotocol.response.ResponsePackage;
import com.zenvedex.netprotocol.response.ResponseSystemStatusTwo;
import com.zenvedex.netprotocol.response.ResponseXCM16Status;
import com.zenvedex.regomii.jh.R;
import com.zenvedex.regomii.jh.activity.LauncherActivity;
import com.zenvedex.regomii.jh.utils.PreferencesUtil;
import com.zenvedex.regomii.jh.utils.ToastUtil;
import com.zenvedex.regomii.jh.view.HintDialog;
import com.zenvedex.utils.LogUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Six tiles toggle on a click, while the ambient tile uses raw touch events so a short tap and a
 * long press can do different things.
 */
public class LauncherTwoFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Host activity, cast once in onCreate. It owns the in-flight flag that every control path
     * reads through isControling and writes through setControling.
     */
    private LauncherActivity parentActivity;

    /**
     * Latest parsed system status, or null until a successful query response arrives. The
     * power-switch check and the connection check in every control method read it.
     */
    private ResponseSystemStatusTwo systemStatusTwo;
    /**
     * Latest parsed status of the unit being controlled, or null until its first successful query
     * response. Control methods read their current output values from here, and successful control
     * responses update it in place.
     */
    private ResponseXCM16Status xcm16Status;

    /**
     * At most one hint dialog at a time; showHintDialog dismisses the previous one before it shows
     * a new one.
     */
    private HintDialog hintDialog;

    private Bundle bundle;

    private ImageView iv_mainlight, iv_outdoorlight, iv_awninglight, iv_ambientlight;
    private ImageView iv_ambientlight_one, iv_ambientlight_two, iv_ambientlight_three, iv_tv, iv_fridge, iv_heat;

    private TextView tv_mainlight, tv_outdoorlight, tv_awninglight, tv_ambientlight, tv_tv, tv_fridge, tv_heat;

    /**
     * Wall-clock time of the last ACTION_DOWN on the ambient tile, used on ACTION_UP to tell a tap
     * from a long press.
     */
    private long lastcontroltime;
    /**
     * Each set field holds the target value of the last command sent for its tile, so that the
     * matching control response can write the same value into xcm16Status and the views.
     */
    private int setmainlight;
    private int setambientlight;
    private int setawninglight;
    private int setoutdoorlight;
    private int settv;
    private int setfridge;
    private int setheat;

    /**
     * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
     * the fragment. Two message codes are used: 101 for the ambient long press and 400 for a
     * control timeout.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "Handler message:" + msg.what);
            switch (msg.what) {
                // Fires 500 ms after ACTION_DOWN on the ambient tile unless ACTION_UP came first
                // and removed it. It steps the level once per press.
                case 101: {//氛围灯长按 循环控制
                    // The message arrives later than the touch, so the in-flight and power checks
                    // are repeated here against the state at that moment.
                    if (parentActivity.isControling()) {
                        LogUtil.d(TAG, "控制 氛围灯单击 正在...");
                        return;
                    }

                    // A missing system status counts the same as a power switch of 0, so nothing
                    // is sent before the first status query has been answered.
                    if (systemStatusTwo == null || (systemStatusTwo != null && systemStatusTwo.getPowerswitch() == 0)) {
                        showHintDialog(getString(R.string.toast_masterswith_close));
                        return;
                    }
                    controlAmbientLightCycle();

                    break;
                }
                // Posted by goControlTimeOut one second after a command; its bundle names the
                // operation to retry.
                case 400: {
                    controlTimeOut(msg);
                    break;
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is assumed to be hosted by LauncherActivity; any other host makes this cast
        // throw.
        parentActivity = ((LauncherActivity) getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.launcher_two_fragment, container, false);

        initView(view);

        return view;
    }

    private void initView(View rootView) {

        // Unlike the other tiles, the ambient layout gets a touch listener, so onTouch handles it
        // and onClick never sees it.
        rootView.findViewById(R.id.mainlight_layout).setOnClickListener(this);
        rootView.findViewById(R.id.ambientlight_layout).setOnTouchListener(this);
        rootView.findViewById(R.id.awninglight_layout).setOnClickListener(this);
        rootView.findViewById(R.id.outdoorlight_layout).setOnClickListener(this);
        rootView.findViewById(R.id.tv_layout).setOnClickListener(this);
        rootView.findViewById(R.id.fridge_layout).setOnClickListener(this);
        rootView.findViewById(R.id.heat_layout).setOnClickListener(this);

        // Text and icon views are kept so that response and status handlers can flip their
        // selected state, which the selector drawables and color lists set in setAppTheme then
        // render.
        tv_mainlight = rootView.findViewById(R.id.tv_mainlight);
        tv_ambientlight = rootView.findViewById(R.id.tv_ambientlight);

        tv_awninglight = rootView.findViewById(R.id.tv_awninglight);

        tv_outdoorlight = rootView.findViewById(R.id.tv_outdoorlight);

        tv_tv = rootView.findViewById(R.id.tv_tv);

        tv_fridge = rootView.findViewById(R.id.tv_fridge);

        tv_heat = rootView.findViewById(R.id.tv_heat);

        iv_mainlight = rootView.findViewById(R.id.iv_mainlight);
        iv_ambientlight = rootView.findViewById(R.id.iv_ambientlight);
        iv_ambientlight_one = rootView.findViewById(R.id.iv_ambientlight_one);
        iv_ambientlight_two = rootView.findViewById(R.id.iv_ambientlight_two);
        iv_ambientlight_three = rootView.findViewById(R.id.iv_ambientlight_three);
        iv_awninglight = rootView.findViewById(R.id.iv_awninglight);

        iv_outdoorlight = rootView.findViewById(R.id.iv_outdoorlight);
        iv_tv = rootView.findViewById(R.id.iv_tv);
        iv_fridge = rootView.findViewById(R.id.iv_fridge);
        iv_heat = rootView.findViewById(R.id.iv_heat);
    }

    /**
     * Reapplies the theme resources through getView(), so it must run after onCreateView has built
     * the layout; onStart meets that need.
     */
    private void setAppTheme() {
        // Theme value 0 picks the black selectors; any other value falls through to the white set.
        if (PreferencesUtil.getAppTheme(context) == 0) {
            getView().findViewById(R.id.mainlight_layout).setBackground(resources.getDrawable(R.drawable.control_bg_black_selector));
            getView().findViewById(R.id.ambientlight_layout).setBackground(resources.getDrawable(R.drawable.control_bg_black_selector));
            getView().findViewById(R.id.awninglight_layout).setBackground(resources.getDrawable(R.drawable.control_bg_black_selector));
            getView().findViewById(R.id.outdoorlight_layout).setBackground(resources.getDrawable(R.drawable.control_bg_black_selector));
            getView().findViewById(R.id.tv_layout).setBackground(resources.getDrawable(R.drawable.control_bg_black_selector));
            getView().findViewById(R.id.fridge_layout).setBackground(resources.getDrawable(R.drawable.control_bg_black_selector));
            getView().findViewById(R.id.heat_layout).setBackground(resources.getDrawable(R.drawable.control_bg_black_selector));
            // The expand and other layouts are themed here too, although no listener is attached
            // to them in this fragment.
            getView().findViewById(R.id.expand_layout).setBackground(resources.getDrawable(R.drawable.control_bg_black_selector));
            getView().findViewById(R.id.other_layout).setBackground(resources.getDrawable(R.drawable.control_bg_black_selector));

            ((ImageView) getView().findViewById(R.id.iv_expand)).setImageResource(R.mipmap.expand_gray);
            ((TextView) getView().findViewById(R.id.tv_expand)).setTextColor(resources.getColor(R.color.colorContorlDisableTextBlack));

            ((ImageView) getView().findViewById(R.id.iv_mainlight)).setImageResource(R.drawable.iv_mainlight_black_selector);
            ((TextView) getView().findViewById(R.id.tv_mainlight)).setTextColor(resources.getColorStateList(R.color.control_textcolor_black_selector));

            ((ImageView) getView().findViewById(R.id.iv_ambientlight)).setImageResource(R.drawable.iv_ambientlight_black_selector);
            ((TextView) getView().findViewById(R.id.tv_ambientlight)).setTextColor(resources.getColorStateList(R.color.control_textcolor_black_selector));
            ((ImageView) getView().findViewById(R.id.iv_awninglight)).setImageResource(R.drawable.iv_awninglight_black_selector);
            ((TextView) getView().findViewById(R.id.tv_awninglight)).setTextColor(resources.getColorStateList(R.color.control_textcolor_black_selector));
            ((ImageView) getView().findViewById(R.id.iv_outdoorlight)).setImageResource(R.drawable.iv_outdoorlight_black_selector);
            ((TextView) getView().findViewById(R.id.tv_outdoorlight)).setTextColor(resources.getColorStateList(R.color.control_textcolor_black_selector));
            ((ImageView) getView().findViewById(R.id.iv_tv)).setImageResource(R.drawable.iv_tv_black_selector);
            ((TextView) getView().findViewById(R.id.tv_tv)).setTextColor(resources.getColorStateList(R.color.control_textcolor_black_selector));
            ((ImageView) getView().findViewById(R.id.iv_fridge)).setImageResource(R.drawable.iv_firdge_black_selector);
            ((TextView) getView().findViewById(R.id.tv_fridge)).setTextColor(resources.getColorStateList(R.color.control_textcolor_black_selector));
            ((ImageView) getView().findViewById(R.id.iv_heat)).setImageResource(R.drawable.iv_heat_black_selector);
            ((TextView) getView().findViewById(R.id.tv_heat)).setTextColor(resources.getColorStateList(R.color.control_textcolor_black_selector));
        } else {
            getView().findViewById(R.id.mainlight_layout).setBackground(resources.getDrawable(R.drawable.control_bg_white_selector));
            getView().findViewById(R.id.ambientlight_layout).setBackground(resources.getDrawable(R.drawable.control_bg_white_selector));
            getView().findViewById(R.id.awninglight_layout).setBackground(resources.getDrawable(R.drawable.control_bg_white_selector));
            getView().findViewById(R.id.outdoorlight_layout).setBackground(resources.getDrawable(R.drawable.control_bg_white_selector));
            getView().findViewById(R.id.tv_layout).setBackground(resources.getDrawable(R.drawable.control_bg_white_selector));
            getView().findViewById(R.id.fridge_layout).setBackground(resources.getDrawable(R.drawable.control_bg_white_selector));
            getView().findViewById(R.id.heat_layout).setBackground(resources.getDrawable(R.drawable.control_bg_white_selector));
            getView().findViewById(R.id.expand_layout).setBackground(resources.getDrawable(R.drawable.control_bg_white_selector));
            getView().findViewById(R.id.other_layout).setBackground(resources.getDrawable(R.drawable.control_bg_white_selector));

            ((ImageView) getView().findViewById(R.id.iv_expand)).setImageResource(R.mipmap.white_expand_gray);
            ((TextView) getView().findViewById(R.id.tv_expand)).setTextColor(resources.getColor(R.color.colorContorlDisableTextWhite));

            ((ImageView) getView().findViewById(R.id.iv_mainlight)).setImageResource(R.drawable.iv_mainlight_white_selector);
            ((TextView) getView().findViewById(R.id.tv_mainlight)).setTextColor(resources.getColorStateList(R.color.control_textcolor_white_selector));

            ((ImageView) getView().findViewById(R.id.iv_ambientlight)).setImageResource(R.drawable.iv_ambientlight_white_selector);
            ((TextView) getView().findViewById(R.id.tv_ambientlight)).setTextColor(resources.getColorStateList(R.color.control_textcolor_white_selector));
            ((ImageView) getView().findViewById(R.id.iv_awninglight)).setImageResource(R.drawable.iv_awninglight_white_selector);
            ((TextView) getView().findViewById(R.id.tv_awninglight)).setTextColor(resources.getColorStateList(R.color.control_textcolor_white_selector));
            ((ImageView) getView().findViewById(R.id.iv_outdoorlight)).setImageResource(R.drawable.iv_outdoorlight_white_selector);
            ((TextView) getView().findViewById(R.id.tv_outdoorlight)).setTextColor(resources.getColorStateList(R.color.control_textcolor_white_selector));
            ((ImageView) getView().findViewById(R.id.iv_tv)).setImageResource(R.drawable.iv_tv_white_selector);
            ((TextView) getView().findViewById(R.id.tv_tv)).setTextColor(resources.getColorStateList(R.color.control_textcolor_white_selector));
            ((ImageView) getView().findViewById(R.id.iv_fridge)).setImageResource(R.drawable.iv_firdge_white_selector);
            ((TextView) getView().findViewById(R.id.tv_fridge)).setTextColor(resources.getColorStateList(R.color.control_textcolor_white_selector));
            ((ImageView) getView().findViewById(R.id.iv_heat)).setImageResource(R.drawable.iv_heat_white_selector);
            ((TextView) getView().findViewById(R.id.tv_heat)).setTextColor(resources.getColorStateList(R.color.control_textcolor_white_selector));
        }

    }

    @Override
    public void onClick(View view) {
        // Every tile case runs the same two guards before its control method: first the shared
        // in-flight flag, then the power switch.
        switch (view.getId()) {
            case R.id.mainlight_layout: {
                // While a previous command is waiting for its response or timeout, taps are
                // dropped with only a log line, so two commands never overlap.
                if (parentActivity.isControling()) {
                    LogUtil.d(TAG, "控制 主照明 正在...");
                    return;
                }
                // With no system status yet, or with the power switch at 0, a hint dialog is shown
                // instead of sending anything.
                if (systemStatusTwo == null || (systemStatusTwo != null && systemStatusTwo.getPowerswitch() == 0)) {
                    showHintDialog(getString(R.string.toast_masterswith_close));
                    return;
                }

                // The control method does its own data, connection and alarm checks before it
                // sends.
                controlMainLight();

                break;
            }
            case R.id.awninglight_layout: {
                if (parentActivity.isControling()) {
                    LogUtil.d(TAG, "控制 遮阳灯 正在...");
                    return;
                }
                if (systemStatusTwo == null || (systemStatusTwo != null && systemStatusTwo.getPowerswitch() == 0)) {
                    showHintDialog(getString(R.string.toast_masterswith_close));
                    return;
                }
                controlAwningLight();
                break;
            }
            case R.id.outdoorlight_layout: {
                if (parentActivity.isControling()) {
                    LogUtil.d(TAG, "控制 户外灯 正在...");
                    return;
                }
                if (systemStatusTwo == null || (systemStatusTwo != null && systemStatusTwo.getPowerswitch() == 0)) {
                    showHintDialog(getString(R.string.toast_masterswith_close));
                    return;
                }
                controlOutDoorLight();
                break;
            }
            case R.id.tv_layout: {
                if (parentActivity.isControling()) {
                    LogUtil.d(TAG, "控制 tv 正在...");
                    return;
                }
                if (systemStatusTwo == null || (systemStatusTwo != null && systemStatusTwo.getPowerswitch() == 0)) {
                    showHintDialog(getString(R.string.toast_masterswith_close));
                    return;
                }
                controlTv();
                break;
            }
            case R.id.fridge_layout: {
                if (parentActivity.isControling()) {
                    LogUtil.d(TAG, "控制 冰箱 正在...");
                    return;
                }
                if (systemStatusTwo == null || (systemStatusTwo != null && systemStatusTwo.getPowerswitch() == 0)) {
                    showHintDialog(getString(R.string.toast_masterswith_close));
                    return;
                }
                controlFridge();
                break;
            }
            case R.id.heat_layout: {
                if (parentActivity.isControling()) {
                    LogUtil.d(TAG, "控制 加热 正在...");
                    return;
                }
                if (systemStatusTwo == null || (systemStatusTwo != null && systemStatusTwo.getPowerswitch() == 0)) {
                    showHintDialog(getString(R.string.toast_masterswith_close));
                    return;
                }

                controlHeat();

                break;
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // A press shorter than 500 ms toggles the ambient light on or off. A longer press lets
        // message 101 fire, which steps through the levels.
        switch (view.getId()) {
            case R.id.ambientlight_layout: {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // For example, a press lasting 300 ms reaches ACTION_UP before the delayed
                    // message, so it counts as a tap; a press lasting 800 ms lets message 101 run
                    // at the 500 ms mark.
                    lastcontroltime = System.currentTimeMillis();
                    handler.sendEmptyMessageDelayed(101, 500);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    // This uses the same 500 ms threshold as the delayed message. Once that time
                    // has passed, the long-press action has already run, and ACTION_UP only logs.
                    if (System.currentTimeMillis() - lastcontroltime < 500) {
                        LogUtil.d(TAG, "氛围灯 单击");
                        // The pending long-press message is removed first, so a tap never also
                        // triggers a level step.
                        if (handler.hasMessages(101)) {
                            handler.removeMessages(101);
                        }
                        // Returning early here still leaves the long-press message cancelled, so a
                        // blocked tap does nothing at all.
                        if (parentActivity.isControling()) {
                            LogUtil.d(TAG, "控制 氛围灯单击 正在...");
                            return false;
                        }
                        if (systemStatusTwo == null || (systemStatusTwo != null && systemStatusTwo.getPowerswitch() == 0)) {
                            showHintDialog(getString(R.string.toast_masterswith_close));
                            return false;
                        }
                        // A tap switches between off and the level chosen in controlAmbientLight,
                        // whereas a long press only moves between levels 1 to 3.
                        controlAmbientLight();
                    } else {
                        LogUtil.d(TAG, "氛围灯 长按结束");
                    }
                }
                break;
            }
        }

        // The event is never consumed here, so the view's own touch handling still runs after this
        // listener.
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The theme is reapplied on every start, so a theme changed while this screen was stopped
        // is picked up when it becomes visible again.
        setAppTheme();

        // Registration is paired with unregister in onStop, so device responses reach this
        // fragment only while it is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // After this point no response can cancel a pending timeout message, so the handler may
        // still fire controlTimeOut while the fragment is stopped.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A pending control timeout would resend its command after the screen is gone.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 响应信息响应
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveDeviceResponse(ResponsePackage rp) {
        // Delivered on the main thread, so the view updates below need no thread hop; packets are
        // routed by command type, then by operation type.
        LogUtil.d(TAG, "收到响应:" + rp.getOperationType());

        // The case labels are unqualified enum constants, as Java requires inside a switch on an
        // enum; packets of any other command type are ignored.
        switch (rp.getCommendType()) {
            case COMMAND_QUERY_RESPONSE_TYPE: {
                queryDeviceResponse(rp);
                break;
            }
            case COMMAND_CONFIG_RESPONSE_TYPE: {
                configDeviceResponse(rp);
                break;
            }
            case COMMAND_CONTROL_RESPONSE_TYPE: {
                controlDeviceResponse(rp);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 查询设备响应
     */
    private void queryDeviceResponse(ResponsePackage rp) {
        // Only a response status of 0 replaces a cached snapshot; any other status leaves the
        // previous snapshot and the views as they were.
        switch (rp.getOperationType()) {
            case Operation_Query_SystemStatusTwo_Type: {
                if (rp.getResponseStatus() == 0) {
                    displaySystemStatusTwo(rp);
                }
                break;
            }
            case Operation_Query_XCM16Status_Type: {
                if (rp.getResponseStatus() == 0) {
                    displayXCM16Status(rp);
                }
                break;
            }
        }
    }

    /**
     * 配置设备响应
     */
    private void configDeviceResponse(ResponsePackage rp) {
    }

    /**
     * 控制设备响应
     */
    private void controlDeviceResponse(ResponsePackage rp) {
        // Each of the eight operation cases repeats one pattern: cancel the timeout, clear the
        // in-flight flag, then either apply the target value or show a failure toast.
        LogUtil.d(TAG, "控制  响应 " + rp.getOperationType() + ", " + rp.getResponseStatus());

        switch (rp.getOperationType()) {
            case Operation_Control_MainLight_Type: {
                // Removing message 400 stops the pending retry; the flag is cleared before the
                // status check, so a failed response also frees the controls.
                if (handler.hasMessages(400)) {
                    handler.removeMessages(400);
                }
                parentActivity.setControling(false);

                // The target value is written into the cached status so that the next tap works
                // out its toggle from the new value. Without this, the next tap would compute and
                // send the same target again.
                if (rp.getResponseStatus() == 0) {
                    if (xcm16Status != null) {
                        xcm16Status.setPwm6outputposition(setmainlight);
                    }
                    // Main light PWM position 3 shows as on; 0 or any other position shows as off.
                    iv_mainlight.setSelected(setmainlight == 3);
                    tv_mainlight.setSelected(setmainlight == 3);
                } else {
                    // On failure the cached status and the tile stay as they were, so the next tap
                    // computes the same target as before.
                    ToastUtil.show(context, getString(R.string.toast_response_failed));
                }
                break;
            }
            case Operation_Control_Ambientlight_Type: {
                if (handler.hasMessages(400)) {
                    handler.removeMessages(400);
                }
                parentActivity.setControling(false);

                if (rp.getResponseStatus() == 0) {
                    if (xcm16Status != null) {
                        xcm16Status.setPwm5outputposition(setambientlight);
                    }
                    // Level n lights the base icon plus the first n level indicators. For example,
                    // 2 selects the base icon, one and two, and clears three; 0 clears all of
                    // them.
                    if (setambientlight == 0) {
                        iv_ambientlight.setSelected(false);
                        iv_ambientlight_one.setSelected(false);
                        iv_ambientlight_two.setSelected(false);
                        iv_ambientlight_three.setSelected(false);
                        tv_ambientlight.setSelected(false);
                    } else if (setambientlight == 1) {
                        iv_ambientlight.setSelected(true);
                        iv_ambientlight_one.setSelected(true);
                        iv_ambientlight_two.setSelected(false);
                        iv_ambientlight_three.setSelected(false);
                        tv_ambientlight.setSelected(true);
                    } else if (setambientlight == 2) {
                        iv_ambientlight.setSelected(true);
                        iv_ambientlight_one.setSelected(true);
                        iv_ambientlight_two.setSelected(true);
                        iv_ambientlight_three.setSelected(false);
                        tv_ambientlight.setSelected(true);
                    } else if (setambientlight == 3) {
                        iv_ambientlight.setSelected(true);
                        iv_ambientlight_one.setSelected(true);
                        iv_ambientlight_two.setSelected(true);
                        iv_ambientlight_three.setSelected(true);
                        tv_ambientlight.setSelected(true);
                    }
                } else {
                    ToastUtil.show(context, getString(R.string.toast_response_failed));
                }
                break;
            }
            // Handled exactly like the tap response, because both operations write the same PWM 5
            // position.
            case Operation_Control_Ambientlight_Cycle_Type: {
                if (handler.hasMessages(400)) {
                    handler.removeMessages(400);
                }
                parentActivity.setControling(false);

                if (rp.getResponseStatus() == 0) {
                    if (xcm16Status != null) {
                        xcm16Status.setPwm5outputposition(setambientlight);
                    }
                    if (setambientlight == 0) {
                        iv_ambientlight.setSelected(false);
                        iv_ambientlight_one.setSelected(false);
                        iv_ambientlight_two.setSelected(false);
                        iv_ambientlight_three.setSelected(false);
                        tv_ambientlight.setSelected(false);
                    } else if (setambientlight == 1) {
                        iv_ambientlight.setSelected(true);
                        iv_ambientlight_one.setSelected(true);
                        iv_ambientlight_two.setSelected(false);
                        iv_ambientlight_three.setSelected(false);
                        tv_ambientlight.setSelected(true);
                    } else if (setambientlight == 2) {
                        iv_ambientlight.setSelected(true);
                        iv_ambientlight_one.setSelected(true);
                        iv_ambientlight_two.setSelected(true);
                        iv_ambientlight_three.setSelected(false);
                        tv_ambientlight.setSelected(true);
                    } else if (setambientlight == 3) {
                        iv_ambientlight.setSelected(true);
                        iv_ambientlight_one.setSelected(true);
                        iv_ambientlight_two.setSelected(true);
                        iv_ambientlight_three.setSelected(true);
                        tv_ambientlight.setSelected(true);
                    }
                } else {
                    ToastUtil.show(context, getString(R.string.toast_response_failed));
                }
                break;
            }
            case Operation_Control_AwningLight_Type: {
                if (handler.hasMessages(400)) {
                    handler.removeMessages(400);
                }
                parentActivity.setControling(false);

                // The awning light uses PWM 1, and only position 3 counts as on.
                if (rp.getResponseStatus() == 0) {
                    if (xcm16Status != null) {
                        xcm16Status.setPwm1outputposition(setawninglight);
                    }
                    iv_awninglight.setSelected(setawninglight == 3);
                    tv_awninglight.setSelected(setawninglight == 3);
                } else {
                    ToastUtil.show(context, getString(R.string.toast_response_failed));
                }
                break;
            }
            case Operation_Control_OutDoorLight_Type: {
                if (handler.hasMessages(400)) {
                    handler.removeMessages(400);
                }
                parentActivity.setControling(false);

                // The outdoor light uses PWM 4, and only position 3 counts as on.
                if (rp.getResponseStatus() == 0) {
                    if (xcm16Status != null) {
                        xcm16Status.setPwm4outputposition(setoutdoorlight);
                    }
                    iv_outdoorlight.setSelected(setoutdoorlight == 3);
                    tv_outdoorlight.setSelected(setoutdoorlight == 3);
                } else {
                    ToastUtil.show(context, getString(R.string.toast_response_failed));
                }
                break;
            }
            case Operation_Control_Tv_Type: {

                if (handler.hasMessages(400)) {
                    handler.removeMessages(400);
                }
                parentActivity.setControling(false);

                // The TV is a relay output: status 1 shows as on, and any other value shows as
                // off.
                if (rp.getResponseStatus() == 0) {
                    if (xcm16Status != null) {
                        xcm16Status.setRelay8outputstatus(settv);
                    }
                    iv_tv.setSelected(settv == 1);
                    tv_tv.setSelected(settv == 1);
                } else {
                    ToastUtil.show(context, getString(R.string.toast_response_failed));
                }
                break;
            }
            case Operation_Control_Fridge_Type: {
                if (handler.hasMessages(400)) {
                    handler.removeMessages(400);
                }
                parentActivity.setControling(false);

                // The fridge uses relay 7, with 1 showing as on.
                if (rp.getResponseStatus() == 0) {
                    if (xcm16Status != null) {
                        xcm16Status.setRelay7outputstatus(setfridge);
                    }
                    iv_fridge.setSelected(setfridge == 1);
                    tv_fridge.setSelected(setfridge == 1);
                } else {
                    ToastUtil.show(context, getString(R.string.toast_response_failed));
                }
                break;
            }
            case Operation_Control_Heat_Type: {
                if (handler.hasMessages(400)) {
                    handler.removeMessages(400);
                }
                parentActivity.setControling(false);

                // The heat tile uses relay 6, with 1 showing as on.
                if (rp.getResponseStatus() == 0) {
                    if (xcm16Status != null) {
                        xcm16Status.setRelay6outputstatus(setheat);
                    }
                    iv_heat.setSelected(setheat == 1);
                    tv_heat.setSelected(setheat == 1);
                } else {
                    ToastUtil.show(context, getString(R.string.toast_response_failed));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 显示系统信息
     */
    protected void displaySystemStatusTwo(ResponsePackage rp) {
        // The snapshot is only cached, with no view update; its power switch and connection flags
        // gate every control path.
        ResponseSystemStatusTwo systemStatusTwo = new ResponseSystemStatusTwo();
        systemStatusTwo.parseResponsePackage(rp);

        this.systemStatusTwo = systemStatusTwo;
    }

    /**
     * 显示XCM16设备的配置状态信息
     */
    protected void displayXCM16Status(ResponsePackage rp) {
        // The cache is replaced wholesale, so any target values applied from earlier control
        // responses are overwritten by what the device now reports.
        ResponseXCM16Status xcm16Status = new ResponseXCM16Status();
        xcm16Status.parseResponsePackage(rp);

        this.xcm16Status = xcm16Status;

        // The tiles use the same on-rules as the control responses: PWM position 3 for the main,
        // awning and outdoor lights, and relay status 1 for the TV, fridge and heat.
        iv_mainlight.setSelected(xcm16Status.getPwm6outputposition() == 3);
        tv_mainlight.setSelected(xcm16Status.getPwm6outputposition() == 3);
        // Only positions 0 to 3 are mapped; any other value leaves the ambient views in their
        // previous state.
        if (xcm16Status.getPwm5outputposition() == 0) {
            iv_ambientlight.setSelected(false);
            iv_ambientlight_one.setSelected(false);
            iv_ambientlight_two.setSelected(false);
            iv_ambientlight_three.setSelected(false);
            tv_ambientlight.setSelected(false);
        } else if (xcm16Status.getPwm5outputposition() == 1) {
            iv_ambientlight.setSelected(true);
            iv_ambientlight_one.setSelected(true);
            iv_ambientlight_two.setSelected(false);
            iv_ambientlight_three.setSelected(false);
            tv_ambientlight.setSelected(true);
        } else if (xcm16Status.getPwm5outputposition() == 2) {
            iv_ambientlight.setSelected(true);
            iv_ambientlight_one.setSelected(true);
            iv_ambientlight_two.setSelected(true);
            iv_ambientlight_three.setSelected(false);
            tv_ambientlight.setSelected(true);
        } else if (xcm16Status.getPwm5outputposition() == 3) {
            iv_ambientlight.setSelected(true);
            iv_ambientlight_one.setSelected(true);
            iv_ambientlight_two.setSelected(true);
            iv_ambientlight_three.setSelected(true);
            tv_ambientlight.setSelected(true);
        }

        iv_awninglight.setSelected(xcm16Status.getPwm1outputposition() == 3);
        tv_awninglight.setSelected(xcm16Status.getPwm1outputposition() == 3);

        iv_outdoorlight.setSelected(xcm16Status.getPwm4outputposition() == 3);
        tv_outdoorlight.setSelected(xcm16Status.getPwm4outputposition() == 3);

        iv_tv.setSelected(xcm16Status.getRelay8outputstatus() == 1);
        tv_tv.setSelected(xcm16Status.getRelay8outputstatus() == 1);

        iv_fridge.setSelected(xcm16Status.getRelay7outputstatus() == 1);
        tv_fridge.setSelected(xcm16Status.getRelay7outputstatus() == 1);

        iv_heat.setSelected(xcm16Status.getRelay6outputstatus() == 1);
        tv_heat.setSelected(xcm16Status.getRelay6outputstatus() == 1);

    }

    /**
     * 显示提示框
     */
    private void showHintDialog(String message) {
        // The previous dialog is dismissed first, so repeated guard failures do not stack several
        // dialogs on screen.
        if (hintDialog != null) {
            hintDialog.dismiss();
            hintDialog = null;
        }

        // The dialog has one button, labelled with the title_yes string.
        hintDialog = new HintDialog(getActivity(), message, getString(R.string.title_yes));
        hintDialog.show();
    }

    /**
     * 控制 氛围灯
     */
    private void controlAmbientLight() {
        // Every control method runs the same chain: both snapshots loaded, then the connection
        // flag in the system status, then the low-voltage alarm value. Each failure returns before
        // anything is sent or the timeout is started.
        if (systemStatusTwo == null || xcm16Status == null) {
            ToastUtil.show(context, getString(R.string.toast_data_noload));
            return;
        }

        if (!systemStatusTwo.isXcm16connectstatus()) {
            ToastUtil.show(context, getString(R.string.toast_xcm16_disconnected));
            return;
        }

        // An alarm value of 2 blocks control with a dialog rather than a toast; other values let
        // the command go ahead.
        if (xcm16Status.getLowvoltagealarm() == 2) {
            showHintDialog(getString(R.string.toast_dclowvoltage_alarm));
            return;
        }

        // When the light is off (position 0), it is switched on at the level that
        // getPwm5outputcloseposition reports; any level from 1 to 3 switches it off. For example,
        // position 2 sends 0.
        if (xcm16Status.getPwm5outputposition() == 0) {
            setambientlight = xcm16Status.getPwm5outputcloseposition();
        } else {
            setambientlight = 0;
        }

        // The whole payload is the single target byte; the cast keeps only the low 8 bits of the
        // int.
        byte[] data = new byte[]{(byte) setambientlight};
        // The identifier strings and the operation enum are passed as given; the enum is what
        // brings the matching response back to the switch in controlDeviceResponse.
        RequestControlDevice requestControlDevice = new RequestControlDevice("0036", ProtocolConstant.Device_ID, "010A", data,
                UserOperationTypeEnum.Operation_Control_Ambientlight_Type);
        // The packet goes to the address of ProtocolConstant.Connect_Device, so that device must
        // already be set before a tile is used.
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestControlDevice.getProtocolPackage());

        // The timeout is started only after the send call, and only on paths that actually sent
        // something.
        goControlTimeOut(UserOperationTypeEnum.Operation_Control_Ambientlight_Type);
    }

    /**
     * 控制 氛围灯循环
     */
    private void controlAmbientLightCycle() {
        if (systemStatusTwo == null || xcm16Status == null) {
            ToastUtil.show(context, getString(R.string.toast_data_noload));
            return;
        }

        if (!systemStatusTwo.isXcm16connectstatus()) {
            ToastUtil.show(context, getString(R.string.toast_xcm16_disconnected));
            return;
        }

        if (xcm16Status.getLowvoltagealarm() == 2) {
            showHintDialog(getString(R.string.toast_dclowvoltage_alarm));
            return;
        }

        // A long press while the ambient light is off sends nothing and starts no timeout; a tap
        // is needed to switch it on first.
        if (xcm16Status.getPwm5outputposition() == 0) {
            return;
        }

        // The levels rotate 1→2→3→1. For example, at position 3 a long press sends 1.
        switch (xcm16Status.getPwm5outputposition()) {
            case 1: {
                setambientlight = 2;
                break;
            }
            case 2: {
                setambientlight = 3;
                break;
            }
            case 3: {
                setambientlight = 1;
                break;
            }
        }

        byte[] data = new byte[]{(byte) setambientlight};
        RequestControlDevice requestControlDevice = new RequestControlDevice("0036", ProtocolConstant.Device_ID, "010A", data,
                UserOperationTypeEnum.Operation_Control_Ambientlight_Cycle_Type);
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestControlDevice.getProtocolPackage());

        goControlTimeOut(UserOperationTypeEnum.Operation_Control_Ambientlight_Cycle_Type);
    }

    /**
     * 控制 主照明
     */
    private void controlMainLight() {
        if (systemStatusTwo == null || xcm16Status == null) {
            ToastUtil.show(context, getString(R.string.toast_data_noload));
            return;
        }

        if (!systemStatusTwo.isXcm16connectstatus()) {
            ToastUtil.show(context, getString(R.string.toast_xcm16_disconnected));
            return;
        }

        if (xcm16Status.getLowvoltagealarm() == 2) {
            showHintDialog(getString(R.string.toast_dclowvoltage_alarm));
            return;
        }

        // This is a two-state toggle: position 3 sends 0, and any other position, including 1 or
        // 2, sends 3.
        setmainlight = xcm16Status.getPwm6outputposition() == 3 ? 0 : 3;
        LogUtil.d(TAG, "控制 主照明 进行 " + setmainlight);
        byte[] data = new byte[]{(byte) setmainlight};
        RequestControlDevice requestControlDevice = new RequestControlDevice("0036", ProtocolConstant.Device_ID, "010B", data,
                UserOperationTypeEnum.Operation_Control_MainLight_Type);
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestControlDevice.getProtocolPackage());

        goControlTimeOut(UserOperationTypeEnum.Operation_Control_MainLight_Type);
    }

    /**
     * 控制 遮阳灯
     */
    private void controlAwningLight() {
        if (systemStatusTwo == null || xcm16Status == null) {
            ToastUtil.show(context, getString(R.string.toast_data_noload));
            return;
        }

        if (!systemStatusTwo.isXcm16connectstatus()) {
            ToastUtil.show(context, getString(R.string.toast_xcm16_disconnected));
            return;
        }

        if (xcm16Status.getLowvoltagealarm() == 2) {
            showHintDialog(getString(R.string.toast_dclowvoltage_alarm));
            return;
        }

        // The awning light follows the same rule as the main light: 3 becomes 0, and anything else
        // becomes 3.
        setawninglight = xcm16Status.getPwm1outputposition() == 3 ? 0 : 3;
        byte[] data = new byte[]{(byte) setawninglight};
        RequestControlDevice requestControlDevice = new RequestControlDevice("0036", ProtocolConstant.Device_ID, "0106", data,
                UserOperationTypeEnum.Operation_Control_AwningLight_Type);
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestControlDevice.getProtocolPackage());

        goControlTimeOut(UserOperationTypeEnum.Operation_Control_AwningLight_Type);
    }

    /**
     * 控制 户外灯
     */
    private void controlOutDoorLight() {
        if (systemStatusTwo == null || xcm16Status == null) {
            ToastUtil.show(context, getString(R.string.toast_data_noload));
            return;
        }

        if (!systemStatusTwo.isXcm16connectstatus()) {
            ToastUtil.show(context, getString(R.string.toast_xcm16_disconnected));
            return;
        }

        if (xcm16Status.getLowvoltagealarm() == 2) {
            showHintDialog(getString(R.string.toast_dclowvoltage_alarm));
            return;
        }

        // The outdoor light uses the same 3/0 toggle, read from PWM 4.
        setoutdoorlight = xcm16Status.getPwm4outputposition() == 3 ? 0 : 3;
        byte[] data = new byte[]{(byte) setoutdoorlight};
        RequestControlDevice requestControlDevice = new RequestControlDevice("0036", ProtocolConstant.Device_ID, "0109", data,
                UserOperationTypeEnum.Operation_Control_OutDoorLight_Type);
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestControlDevice.getProtocolPackage());

        goControlTimeOut(UserOperationTypeEnum.Operation_Control_OutDoorLight_Type);
    }

    /**
     * 控制 tv
     */
    private void controlTv() {
        if (systemStatusTwo == null || xcm16Status == null) {
            ToastUtil.show(context, getString(R.string.toast_data_noload));
            return;
        }

        if (!systemStatusTwo.isXcm16connectstatus()) {
            ToastUtil.show(context, getString(R.string.toast_xcm16_disconnected));
            return;
        }

        if (xcm16Status.getLowvoltagealarm() == 2) {
            showHintDialog(getString(R.string.toast_dclowvoltage_alarm));
            return;
        }

        // Relay toggle: status 1 sends 0, and any other status sends 1.
        settv = xcm16Status.getRelay8outputstatus() == 1 ? 0 : 1;
        byte[] data = new byte[]{(byte) settv};
        RequestControlDevice requestControlDevice = new RequestControlDevice("0036", ProtocolConstant.Device_ID, "0113", data,
                UserOperationTypeEnum.Operation_Control_Tv_Type);
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestControlDevice.getProtocolPackage());

        goControlTimeOut(UserOperationTypeEnum.Operation_Control_Tv_Type);
    }

    /**
     * 控制 冰箱
     */
    private void controlFridge() {
        if (systemStatusTwo == null || xcm16Status == null) {
            ToastUtil.show(context, getString(R.string.toast_data_noload));
            return;
        }

        if (!systemStatusTwo.isXcm16connectstatus()) {
            ToastUtil.show(context, getString(R.string.toast_xcm16_disconnected));
            return;
        }

        if (xcm16Status.getLowvoltagealarm() == 2) {
            showHintDialog(getString(R.string.toast_dclowvoltage_alarm));
            return;
        }

        // The fridge toggles relay 7 with the same 1/0 rule as the TV.
        setfridge = xcm16Status.getRelay7outputstatus() == 1 ? 0 : 1;
        byte[] data = new byte[]{(byte) setfridge};
        RequestControlDevice requestControlDevice = new RequestControlDevice("0036", ProtocolConstant.Device_ID, "0112", data,
                UserOperationTypeEnum.Operation_Control_Fridge_Type);
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestControlDevice.getProtocolPackage());

        goControlTimeOut(UserOperationTypeEnum.Operation_Control_Fridge_Type);
    }

    /**
     * 控制 加热
     */
    private void controlHeat() {
        if (systemStatusTwo == null || xcm16Status == null) {
            ToastUtil.show(context, getString(R.string.toast_data_noload));
            return;
        }

        if (!systemStatusTwo.isXcm16connectstatus()) {
            ToastUtil.show(context, getString(R.string.toast_xcm16_disconnected));
            return;
        }

        if (xcm16Status.getLowvoltagealarm() == 2) {
            showHintDialog(getString(R.string.toast_dclowvoltage_alarm));
            return;
        }

        // The heat tile toggles relay 6 with the same 1/0 rule as the TV.
        setheat = xcm16Status.getRelay6outputstatus() == 1 ? 0 : 1;
        byte[] data = new byte[]{(byte) setheat};
        RequestControlDevice requestControlDevice = new RequestControlDevice("0036", ProtocolConstant.Device_ID, "0111", data,
                UserOperationTypeEnum.Operation_Control_Heat_Type);
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestControlDevice.getProtocolPackage());

        goControlTimeOut(UserOperationTypeEnum.Operation_Control_Heat_Type);
    }

    /**
     * 开始 控制超时计算
     */
    private void goControlTimeOut(UserOperationTypeEnum userOperationTypeEnum) {
        // The flag is set before the timer is posted, so taps stay blocked until
        // controlDeviceResponse or controlTimeOut clears it.
        parentActivity.setControling(true);

        // The operation travels in the message bundle, so the retry knows which control method to
        // call again.
        Message message = handler.obtainMessage();
        message.what = 400;
        Bundle bundle = new Bundle();
        bundle.putSerializable("operation", userOperationTypeEnum);
        message.setData(bundle);
        // The one-second delay is the whole window for a response; after that the command is sent
        // again.
        handler.sendMessageDelayed(message, 1000);
    }

    /**
     * 控制超时
     */
    private void controlTimeOut(Message message) {
        // The command is no longer outstanding; a resend sets the flag again, a refused one leaves
        // the controls free.
        parentActivity.setControling(false);
        // Message.getData creates an empty bundle when none was set, so this null check does not
        // catch a message with no operation stored.
        Bundle data = message.getData();
        if (data == null) {
            return;
        }

        // This reads back the enum stored under the same "operation" key that goControlTimeOut
        // used.
        UserOperationTypeEnum userOperationTypeEnum = (UserOperationTypeEnum) data.getSerializable("operation");
        LogUtil.d(TAG, "控制 超时：" + userOperationTypeEnum);

        // The retried method recomputes its target from the cached status, which has not changed
        // since no response arrived, so it sends the same value again and starts a new timeout.
        // This repeats every second until a response arrives or one of the checks refuses.
        switch (userOperationTypeEnum) {
            case Operation_Control_MainLight_Type: {
                controlMainLight();
                break;
            }
            case Operation_Control_AwningLight_Type: {
                controlAwningLight();
                break;
            }
            case Operation_Control_OutDoorLight_Type: {
                controlOutDoorLight();
                break;
            }
            case Operation_Control_Ambientlight_Cycle_Type: {
                controlAmbientLightCycle();
                break;
            }
            case Operation_Control_Ambientlight_Type: {
                controlAmbientLight();
                break;
            }
            case Operation_Control_Tv_Type: {
                controlTv();
                break;
            }
            case Operation_Control_Fridge_Type: {
                controlFridge();
                break;
            }
            case Operation_Control_Heat_Type: {
                controlHeat();
                break;
            }

        }
    }
}
