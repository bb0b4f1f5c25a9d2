/*
 * Shows live inverter readings and lets the user change the AEA current limit over BLE. Between
 * onStart and onStop, a Timer posts message 1001 to the main-thread handler, first after 500 ms
 * and then every 1500 ms, and each tick sends a COMBI config query. Each query reply handled in
 * queryDeviceResponse sends the next query, in the order COMBI config, system config, system
 * status two, COMBI status. Parsed replies are kept in fields and written to the TextViews. The
 * system config also supplies the rated power that sets the AEA input range. Setting AEA sends a
 * config request, shows a progress dialog and arms a 1.5 s timeout (message 1000), which
 * configDeviceResponse cancels when the reply arrives.
 */
package com.zenvedex.regomii.jh.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.zenvedex.netprotocol.BLEProxy;
import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.netprotocol.request.config.RequestConfigDevice;
import com.zenvedex.netprotocol.request.query.RequestDataQueryCOMBIConfig;
import com.zenvedex.netprotocol.request.query.RequestDataQueryCOMBIStatus;
import com.zenvedex.netprotocol.request.query.RequestDataQuerySystemConfig;
import com.zenvedex.netprotocol.request.query.RequestDataQuerySystemStatusTwo;
import com.zenvedex.netprotocol.response.ResponseCOMBIConfig;
import com.zenvedex.netprotocol.response.ResponseCOMBIStatus;
import com.zenvedex.netprotocol.response.ResponsePackage;
import com.zenvedex.netprotocol.response.ResponseSystemConfig;
import com.zenvedex.netprotocol.response.ResponseSystemStatusTwo;
import com.zenvedex.regomii.jh.R;
import com.zenvedex.regomii.jh.utils.PreferencesUtil;
import com.zenvedex.regomii.jh.utils.ProgressUtil;
import com.zenvedex.regomii.jh.utils.ToastUtil;
import com.zenvedex.regomii.jh.view.SingleInputDialog;
import com.zenvedex.utils.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InverterInfoActivity extends BaseActivity implements View.OnClickListener, SingleInputDialog.OnSingleInputListener {

    private TextView  tv_status, tv_outvoltage, tv_outcurrent, tv_outprecent, tv_outpower, tv_chargecurrent, tv_aea;
    /**
     * minaeaval stays at 3. maxaeaval is recomputed from rated power in aeaSetUpDialog each time
     * the dialog opens; when the power fits none of its ranges, maxaeaval keeps its previous
     * value.
     */
    private int minaeaval =3, maxaeaval = 32;             //默认初始化两个值，通过系统配置查询进行配置展示
    /**
     * Holds the latest parsed reply of each type. Each field stays null until the first reply with
     * status 0; combiConfig is the charge-current fallback and systemConfig gates the AEA dialog.
     */
    private ResponseCOMBIConfig combiConfig;
    private ResponseCOMBIStatus combiStatus;
    private ResponseSystemConfig systemConfig;
    private ResponseSystemStatusTwo systemStatusTwo;
    private SingleInputDialog singleInputDialog;
    /**
     * Labels indexed directly by the inverter work status code in showSystemStatusTwo.
     */
    private String[] inverterworkstatusarr;
    private TimerTask timerTask;
    /**
     * One Timer is kept for the activity's life. onStop cancels only the task, and onDestroy
     * cancels the timer itself.
     */
    private Timer timer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inverter_info);
        // Must be loaded before the first status reply can arrive, because showSystemStatusTwo
        // indexes into it.
        inverterworkstatusarr = resources.getStringArray(R.array.inverterworkstatus);
        initView();
    }

    private void initView() {
        findViewById(R.id.button_back).setOnClickListener(this);
        findViewById(R.id.aea_layout).setOnClickListener(this);
        tv_chargecurrent = findViewById(R.id.tv_chargecurrent);
        tv_outpower = findViewById(R.id.tv_outpower);
        tv_outprecent = findViewById(R.id.tv_outprecent);
        tv_outcurrent = findViewById(R.id.tv_outcurrent);
        tv_outvoltage = findViewById(R.id.tv_outvoltage);
        tv_status = findViewById(R.id.tv_status);
        tv_aea = findViewById(R.id.tv_aea);
    }

    /**
     * Theme value 0 gives a black background with white text; any other value gives white with
     * black text. It runs in onStart, so a theme changed on another screen applies when the user
     * returns here.
     */
    private void setAppTheme() {
        int themeValue = PreferencesUtil.getAppTheme(context);
        if (themeValue == 0) {
            findViewById(R.id.container_layout).setBackgroundColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_navtitle)).setTextColor(resources.getColor(R.color.colorWhite));
            findViewById(R.id.aea_layout).setBackground(resources.getDrawable(R.drawable.control_bg_black_selector));
            ((TextView) findViewById(R.id.tv_inverter_title)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_status)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_status_title)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_outvoltage)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_outvoltage_title)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_outcurrent)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_outcurrent_title)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_out_title)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_outprecent)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_outpower)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_chargecurrent)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_chargecurrent_title)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_aea)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_aea_title)).setTextColor(resources.getColor(R.color.colorWhite));
        } else {
            findViewById(R.id.container_layout).setBackgroundColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_navtitle)).setTextColor(resources.getColor(R.color.colorBlack));
            findViewById(R.id.aea_layout).setBackground(resources.getDrawable(R.drawable.control_bg_white_selector));
            ((TextView) findViewById(R.id.tv_inverter_title)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_status)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_status_title)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_outvoltage)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_outvoltage_title)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_outcurrent)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_outcurrent_title)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_out_title)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_outprecent)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_outpower)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_chargecurrent)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_chargecurrent_title)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_aea)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_aea_title)).setTextColor(resources.getColor(R.color.colorBlack));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.button_back:
                dismissActivity();
                break;
            case R.id.aea_layout:
                aeaSetUpDialog();                       //AEA设置
                break;
        }
    }

    /**
     * A cancelled TimerTask cannot be scheduled again, so each onStart builds a new one. The task
     * runs on the Timer's background thread and touches no views; it only posts 1001 so the query
     * is sent from the main thread. If a reply in the chain is lost, the chain stops there until
     * the next tick restarts it.
     */
    private void startTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                LogUtil.i(TAG,"定时任务进行....");
                Message msg = handler.obtainMessage();
                msg.what = 1001;
                handler.sendMessage(msg);
            }
        };
        timer.schedule(timerTask, 500, 1500);       //延迟启动，定时周期
    }

    @Override
    protected void onStart() {
        super.onStart();
        setAppTheme();
        // The first poll comes 500 ms after this call. Registering with EventBus right after is in
        // time to receive its replies.
        startTimerTask();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the task is cancelled, so the same Timer can schedule a new task on the next
        // onStart. Unregistering stops replies from reaching a stopped screen.
        timerTask.cancel();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this the Timer can no longer schedule tasks, which is fine because no onStart
        // follows onDestroy.
        timer.cancel();
    }

    //逆变器 AEA设置
    private void aeaSetUpDialog(){
        // Any dialog already open is closed first, so at most one AEA dialog exists.
        if (singleInputDialog != null){
            singleInputDialog.dismiss();
            singleInputDialog = null;
        }

        // 系统配置尚未收到时无法设置
        if (systemConfig == null){
            return;
        }

        // The rated-power field is scaled by 10 before the range checks. For example, a raw 120
        // gives 1200 and a max of 16, raw 300 gives 3000 and a max of 32, and raw 500 gives 5000
        // and a max of 90. A raw 180 gives 1800, which matches no branch, so the max keeps its
        // previous value.
        int power = systemConfig.getInverterratepower()*(10);
        if (power>=800 & power <=1600){
            maxaeaval = 16;
        }else if (power>=2000 & power<=4000){
            maxaeaval = 32;
        }else if (power>=5000){
            maxaeaval = 90;
        }

        // Input type 101 is how onSingleInput recognises replies from this dialog.
        singleInputDialog = new SingleInputDialog(getActivity(), 101);
        singleInputDialog.setTitle(getString(R.string.title_aea));
        // The hint shows the allowed range, for example "3-32", and a step of 1.
        singleInputDialog.setHint(String.format("%s:%d-%d,%s:%d",
                    getString(R.string.hint_inputrange), minaeaval, maxaeaval,
                    getString(R.string.hint_inputstrp), 1));
        singleInputDialog.setUnit("A");
        // Prefilled with the limit last read from the device, not with anything the user typed
        // earlier.
        singleInputDialog.setDefaultData(String.valueOf(systemConfig.getAeaonecurrentlimitingvalue()));
        singleInputDialog.setOnSingleInputListener(this);
        singleInputDialog.show();
    }

    @Override
    public void onSingleInput(int inputType, int result, String inputData) {
        if (inputType==101){
            if (result == 1){                             //确认
                // Only plain digits pass, so empty input, signs and decimals get the invalid-value
                // toast and the dialog stays open.
                if (inputData.matches("\\d+")){
                    int data = Integer.parseInt(inputData);
                    // Both bounds are inclusive: with the range 3-32, the values 3 and 32 are sent
                    // and 33 is rejected.
                    if (data>=minaeaval & data<=maxaeaval){
                        byte[] contentArr = new byte[1];
                        // The largest possible max is 90, which fits in a signed byte, so the cast
                        // does not wrap.
                        contentArr[0] = (byte)data;
                        // The operation type Operation_Config_Aea_Type is what
                        // configDeviceResponse switches on to match the reply.
                        RequestConfigDevice requestConfigDevice = new RequestConfigDevice("FFFF", ProtocolConstant.Device_ID, "000F", contentArr, UserOperationTypeEnum.Operation_Config_Aea_Type);
                        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestConfigDevice.getProtocolPackage());
                        //打开进度框
                        ProgressUtil.showProgress(getActivity(), getString(R.string.progress_going));
                        // If no AEA config reply removes this message within 1500 ms, message 1000
                        // closes the progress dialog and shows a timeout toast. The input dialog
                        // stays open so the user can retry.
                        handler.sendEmptyMessageDelayed(1000, 1500); // 超时控制
                    }else{
                        ToastUtil.show(context, getString(R.string.toast_input_value));
                    }
                }else{
                    ToastUtil.show(context, getString(R.string.toast_input_value));
                }

            }else{                                          //关闭
                if (singleInputDialog != null){
                    singleInputDialog.dismiss();
                    singleInputDialog = null;
                }
            }
        }
    }


    /**
     * Created with no explicit Looper while the activity is being constructed on the main thread,
     * so the Timer's messages are handled on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "Handler message:" + msg.what);
            // 1001 is the polling tick and starts a new query chain; 1000 is the AEA config
            // timeout.
            switch (msg.what){
                case 1001:
                    //定时轮询查询逆变器数据
                    queryCOMBIConfig();
                    break;
                case 1000:
                    ProgressUtil.dismissProgress();
                    ToastUtil.show(context, getString(R.string.toast_response_timeout));
                    break;
            }
        }
    };

    /**
     * Delivered on the main thread and only while registered between onStart and onStop. It routes
     * each reply by command type; control replies are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveDeviceResponse(ResponsePackage responsePackage) {
        LogUtil.d(TAG, "收到响应");
        switch (responsePackage.getCommendType()) {
            case COMMAND_QUERY_RESPONSE_TYPE:
                queryDeviceResponse(responsePackage);
                break;
            case COMMAND_CONTROL_RESPONSE_TYPE:
                controlDeviceResponse(responsePackage);
                break;
            case COMMAND_CONFIG_RESPONSE_TYPE:
                configDeviceResponse(responsePackage);
                break;
        }
    }

    /**
     * A status of 0 means the reply is parsed and shown. The next query is sent whatever the
     * status, so one failed reply does not break the cycle. The COMBI status reply ends the chain
     * until the next timer tick.
     */
    private void queryDeviceResponse(ResponsePackage responsePackage) {
        switch (responsePackage.getOperationType()) {
            case Operation_Query_COMBIConfig_Type:
                if (responsePackage.getResponseStatus()==0) {
                    showCombiConfig(responsePackage);
                }
                querySystemConfig();
                break;
            case Operation_Query_SystemConfig_Type:
                if (responsePackage.getResponseStatus()==0) {
                    showSystemConfig(responsePackage);
                }
                querySystemStatusTwo();
                break;
            case Operation_Query_SystemStatusTwo_Type:
                if (responsePackage.getResponseStatus()==0) {
                    showSystemStatusTwo(responsePackage);
                }
                queryCOMBIStatus();
                break;
            case Operation_Query_COMBIStatus_Type:
                if (responsePackage.getResponseStatus()==0) {
                    showCOMBIStatus(responsePackage);
                }
                break;
        }
    }

    private void controlDeviceResponse(ResponsePackage responsePackage) {
    }

    private void configDeviceResponse(ResponsePackage responsePackage) {
        switch (responsePackage.getOperationType()) {
            case Operation_Config_Aea_Type:
                // Removing the pending timeout stops a late "timeout" toast from following the
                // real result.
                if (handler.hasMessages(1000)){
                    handler.removeMessages(1000);
                }
                ProgressUtil.dismissProgress();
                if (responsePackage.getResponseStatus() == 0){
                    ToastUtil.show(context, getString(R.string.toast_response_successful));
                    // The dialog closes only on success; after a failure it stays open for another
                    // try.
                    if (singleInputDialog != null){
                        singleInputDialog.dismiss();
                        singleInputDialog = null;
                    }
                }else{
                    ToastUtil.show(context, getString(R.string.toast_response_failed));
                }
                break;
        }
    }

    //发送查询包
    private void queryCOMBIConfig() {
        // Every query is sent to the address of ProtocolConstant.Connect_Device, so a connected
        // device must already be set. Replies come back through onReceiveDeviceResponse.
        RequestDataQueryCOMBIConfig requestDataQueryCOMBIConfig = new RequestDataQueryCOMBIConfig();
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestDataQueryCOMBIConfig.getProtocolPackage());
    }
    private void querySystemConfig() {
        RequestDataQuerySystemConfig requestDataQuerySystemConfig = new RequestDataQuerySystemConfig();
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestDataQuerySystemConfig.getProtocolPackage());
    }
    private void querySystemStatusTwo() {
        RequestDataQuerySystemStatusTwo requestDataQuerySystemStatusTwo = new RequestDataQuerySystemStatusTwo();
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestDataQuerySystemStatusTwo.getProtocolPackage());
    }
    private void queryCOMBIStatus() {
        RequestDataQueryCOMBIStatus requestDataQueryCOMBIStatus = new RequestDataQueryCOMBIStatus();
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestDataQueryCOMBIStatus.getProtocolPackage());
    }

    /**
     * Only stored; its max charge current is shown when the live charge current is 900 or above.
     */
    private void showCombiConfig(ResponsePackage responsePackage){
        ResponseCOMBIConfig responseCOMBIConfig = new ResponseCOMBIConfig();
        responseCOMBIConfig.parseResponsePackage(responsePackage);
        combiConfig = responseCOMBIConfig;
    }

    private void showSystemConfig(ResponsePackage responsePackage){
        ResponseSystemConfig responseSystemConfig = new ResponseSystemConfig();
        responseSystemConfig.parseResponsePackage(responsePackage);
        systemConfig = responseSystemConfig;
        // For example, a stored limit of 16 is shown as "16A".
        tv_aea.setText(String.format("%sA", systemConfig.getAeaonecurrentlimitingvalue()));
    }

    private void showSystemStatusTwo(ResponsePackage responsePackage){
        ResponseSystemStatusTwo responseSystemStatusTwo = new ResponseSystemStatusTwo();
        responseSystemStatusTwo.parseResponsePackage(responsePackage);
        systemStatusTwo = responseSystemStatusTwo;
        // The raw status code is used directly as the array index, so code 0 shows the first
        // label.
        tv_status.setText(inverterworkstatusarr[systemStatusTwo.getInverter1workstatus()]);
    }

    private void showCOMBIStatus(ResponsePackage responsePackage){
        ResponseCOMBIStatus responseCOMBIStatus = new ResponseCOMBIStatus();
        responseCOMBIStatus.parseResponsePackage(responsePackage);
        combiStatus = responseCOMBIStatus;
        // Voltage and current arrive in tenths: 2300 shows as "230.0V" and 52 as "5.2A". Load
        // percentage and power are shown unscaled, for example "45%" and "800W".
        tv_outvoltage.setText(String.format("%.1fV", combiStatus.getOutputvoltage()/10.0));
        tv_outcurrent.setText(String.format("%.1fA", combiStatus.getOutputcurrent()/10.0));
        tv_outprecent.setText(String.format("%d%%", combiStatus.getOutputloadpercentage()));
        tv_outpower.setText(String.format("%dW", combiStatus.getLoadpower()));
        // Values below 900 are shown in tenths, for example 455 as "45.5A". At 900 or above, the
        // configured max charge current is shown instead. The division by 1.0 makes it a double,
        // because %.1f rejects an int, so 60 shows as "60.0A". Until a config has been read,
        // "90.0A" is shown.
        if (combiStatus.getChargecurrent()<900){
            tv_chargecurrent.setText(String.format("%.1fA", combiStatus.getChargecurrent()/10.0));
        }else{
            if (combiConfig != null){
                tv_chargecurrent.setText(String.format("%.1fA", combiConfig.getMaxchargecurrent()/1.0));
            }else{
                tv_chargecurrent.setText("90.0A");
            }
        }
    }

}
