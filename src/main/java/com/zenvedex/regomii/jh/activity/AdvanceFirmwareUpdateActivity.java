/*
 * Drives a firmware update of a connected device over BLE from one screen. It lists device
 * versions from the shared protocol device tree, each paired with matching firmware from the
 * newest cloud package. A tap on a version runs a chain of steps: confirmation, a check of the
 * local file's MD5 or a download, LZW expansion and integrity checks, and a start command. Then
 * numbered 520-byte packet slots go out one at a time as each is acknowledged, followed by an end
 * command, and the device's status is polled each second until it reports 100 percent. Device
 * replies arrive through EventBus on the main thread, and timeouts and periodic work are Handler
 * messages posted by Timer tasks. The application-wide updating flag is set when an update begins,
 * is cleared when it fails or succeeds, and pauses the 5-second device-tree poll.
 */
package com.zenvedex.regomii.jh.activity;

import android.Manifest;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.loopj.android.http.RequestHandle;
import com.zenvedex.cloud.CloudDownloadResponse;
import com.zenvedex.cloud.CloudResponse;
import com.zenvedex.cloud.FirmwareCloudRequest;
import com.zenvedex.model.Equipment;
import com.zenvedex.netprotocol.BLEProxy;
import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.netprotocol.request.RequestFirmwareUpdateSendData;
import com.zenvedex.netprotocol.request.RequestFirmwareUpdateStartEnd;
import com.zenvedex.netprotocol.request.query.RequestDataQueryDeviceTree;
import com.zenvedex.netprotocol.request.query.RequestDataQuerySystemUpdateStatus;
import com.zenvedex.netprotocol.response.ResponsePackage;
import com.zenvedex.netprotocol.response.ResponseSystemUpdateStatus;
import com.zenvedex.regomii.jh.R;
import com.zenvedex.regomii.jh.adapter.VersionAdapter;
import com.zenvedex.regomii.jh.model.Firmware;
import com.zenvedex.regomii.jh.model.FirmwareData;
import com.zenvedex.regomii.jh.model.FirmwarePackage;
import com.zenvedex.regomii.jh.model.ResponseFirmwareList;
import com.zenvedex.regomii.jh.model.ResponseFirmwarePackage;
import com.zenvedex.regomii.jh.model.VersionInfo;
import com.zenvedex.regomii.jh.utils.PreferencesUtil;
import com.zenvedex.regomii.jh.utils.ToastUtil;
import com.zenvedex.regomii.jh.view.FirmwareUpdateProgressDialog;
import com.zenvedex.regomii.jh.view.ListSingleSelectDialog;
import com.zenvedex.regomii.jh.view.PromptDialog;
import com.zenvedex.utils.ByteUtil;
import com.zenvedex.utils.EncryptUtil;
import com.zenvedex.utils.FileLZW;
import com.zenvedex.utils.LogUtil;
import com.zenvedex.utils.PermissionsCheckerUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.namee.permissiongen.PermissionGen;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 高级设置-固件升级
 */

public class AdvanceFirmwareUpdateActivity extends BaseActivity implements View.OnClickListener,
        PromptDialog.OnPromptListener,VersionAdapter.OnVersionClickListener, ListSingleSelectDialog.OnListSingleSelectListener{

    /**
     * 固件更新包
     */
    private TextView tv_packagename;
    /**
     * 版本列表
     */
    private ListView listview_version;
    /**
     * 版本列表适配器
     */
    private VersionAdapter versionAdapter;

    /**
     * 固件更新包列表
     */
    private List<FirmwarePackage> firmwarePackagelist = new ArrayList<>();
    /**
     * 固件列表
     */
    private List<Firmware> firmwarelist = new ArrayList<>();

    /**
     * 设备版本列表
     */
    private Map<Short,VersionInfo> devicemap = new HashMap<>();
    /**
     *设备名称
     */
    private Map<Short,String> devicenamemap = new HashMap<>();

    /**
     * 云端请求
     */
    private RequestHandle requestHandle;

    /**
     * 固件包列表选择
     */
    private ListSingleSelectDialog listSingleSelectDialog;
    /**
     * 当前选择固件包
     */
    private FirmwarePackage currfirmwarePackage;
    /**
     * 当前更新的版本信息
     */
    private VersionInfo currUpdateFirmwareVerison;

    /**
     * 定时器任务
     */
    private TimerTask timerTask;
    /**
     * 定时器
     */
    private Timer timer = new Timer();

    /**
     * 定时查询更新状态
     */
    private TimerTask queryUpdateStatusTask;

    /**
     * 数据处理Handler
     */
    private Handler handler = new Handler(){
        /**
         * Subclasses must implement this to receive messages.
         *
         * @param msg
         */
        @Override
        public void handleMessage(Message msg) {
            // Timer threads only post message codes here. Each case below therefore runs on the
            // looper of the thread that built the activity, which is the main thread.
            LogUtil.d(TAG,"Handler message:"+msg.what);
            switch (msg.what){
                // Posted every 5 s by the device-tree timer task while no update runs; the reply
                // later refreshes the version list through queryDeviceResponse.
                case 100:
                    loadDeviceTree();
                    break;
                // Posted by the confirmation dialog. The flag set here stops the device-tree task
                // from posting 100 for the rest of the update.
                case 200:
                    //执行更新操作
                    mainApplication.setFirmwareUpdating(true);
                    checkdownloadfirmware();
                    break;
                // Posted 1 s after checkFirmwareFile has filled the packet buffer and sent the
                // failed-end command.
                case 300:
                    //发送开始更新指令
                    startUpdating();
                    break;
                // Posted each second by the status-poll task, which only exists once the end
                // command was accepted.
                case 400:
                    //主动执行一次系统更新状态请求
                    querySystemUpdateStatus();
                    break;
                // Armed for 10 s when the end command succeeds. The first in-progress status reply
                // removes it and arms 600 instead.
                case 500:
                    //10s没有查询到更新状态，表示更新失败了
                    mainApplication.setFirmwareUpdating(false);
                    queryUpdateStatusTask.cancel();
                    updateProgressDialog.dismiss();
                    ToastUtil.show(context,getString(R.string.toast_firmwareupdate_failed));
                    break;
                // Re-armed for 60 s whenever the reported progress changes, so it fires only after
                // a minute without progress movement.
                case 600:
                    //一分钟没有收到设备回应，更新失败了
                    mainApplication.setFirmwareUpdating(false);
                    queryUpdateStatusTask.cancel();
                    updateProgressDialog.dismiss();
                    ToastUtil.show(context,getString(R.string.toast_firmwareupdate_failed));
                    break;
                // Posted 5 s after a reported progress of 100; by then the poll task is already
                // cancelled.
                case 700://更新成功
                    mainApplication.setFirmwareUpdating(false);
                    updateProgressDialog.dismiss();
                    ToastUtil.show(context,getString(R.string.toast_firmwareupdate_successful));
                    break;
                // Each send of the start command arms this 3 s timeout, and a start reply removes
                // it. startUpdating zeroes the counter, so the command goes out at most four
                // times: the first send plus resends on counts 1 to 3. The fourth timeout fails
                // the update.
                case 10001://开始命令超时处理
                    commandtimerouttimes++;
                    if(commandtimerouttimes<=3){
                        sendStartUpdateCommand();
                    }else{
                        //通讯错误，错误结束
                        mainApplication.setFirmwareUpdating(false);
                        updateProgressDialog.dismiss();
                        ToastUtil.show(context,getString(R.string.toast_firmwareupdate_failed));
                    }
                    break;
                // The timeout count is kept per packet: a timeout on a different packet than the
                // last one restarts the count at 1. Example: packet 7 times out three times and is
                // resent each time; a fourth timeout on packet 7 makes the count 4 and sends the
                // end command instead.
                case 10002://数据传输超时处理
                    if(timeroutpackagenum!=currpackagenum){
                        timeroutpackagenum = currpackagenum;
                        timerouttimes = 1;
                    }else{
                        timerouttimes++;
                    }
                    if(timerouttimes<=3){
                        sendDataUpdateCommand();
                    }else{
                        //通讯错误，结束命令
                        commandtimerouttimes = 0;
                        // The counter is zeroed just before this call, so the end command gets its
                        // own three resends under 10003.
                        sendEndUpdateCommand();
                    }
                    break;
                // Armed for 3 s by each end command and removed by the end reply. It shares
                // commandtimerouttimes with the start timeout; every other caller of
                // sendEndUpdateCommand zeroes that counter first.
                case 10003://终止命令超时处理
                    commandtimerouttimes++;
                    if(commandtimerouttimes<=3){
                        sendEndUpdateCommand();
                    }else{
                        //设备没有反应错误结束
                        mainApplication.setFirmwareUpdating(false);
                        updateProgressDialog.dismiss();
                        ToastUtil.show(context,getString(R.string.toast_firmwareupdate_failed));
                    }
                    break;

            }
        }
    };

    /**
     * 升级进度对话框
     */
    private FirmwareUpdateProgressDialog updateProgressDialog;

    /**
     * 固定数据包内容
     */
    private byte[] updatebytes;
    /**
     * 更新固件数据
     */
    private FirmwareData currFirmwareData;
    /**
     * 当前进度包号
     */
    private int currpackagenum;
    /**
     * 当前更新进度，用于记录上次的状态
     */
    private int currupdateprogress;

    /**
     * 超时数据包号
     */
    private int timeroutpackagenum = 0;

    /**
     * 超时次数
     */
    private int timerouttimes = 0;

    /**
     * 指令反馈超时次数
     */
    private int commandtimerouttimes = 0;

    /**
     * 失败数据包号
     */
    private int failedpackagenum = 0;

    /**
     * Counts consecutive negative acknowledgements for failedpackagenum. A packet is resent while
     * this is at most 5, and the end command goes out on the sixth failure.
     */
    private int failedtimes = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advance_firmware_update);
        // The views must exist before loadData, because its cloud callback writes to
        // tv_packagename and to the version adapter.
        initView();
        loadData();
    }

    /**
     * The version list starts with an empty adapter; displayEquipmentVersion later replaces its
     * data, and taps on a row come back through onVersionClick.
     */
    private void initView(){
        findViewById(R.id.button_back).setOnClickListener(this);
        findViewById(R.id.layout_firmwarepackage).setOnClickListener(this);
        tv_packagename = findViewById(R.id.tv_packagename);
        listview_version = findViewById(R.id.listview_version);
        versionAdapter = new VersionAdapter(context,new ArrayList<VersionInfo>());
        versionAdapter.setOnVersionClickListener(this);
        listview_version.setAdapter(versionAdapter);

        findViewById(R.id.layout_firmwarepackage).setOnClickListener(this);
    }

    /**
     * 设置主题
     */
    private void setAppTheme(){
        // Theme 0 gives white text on a black background, and any other value gives black on
        // white. onStart calls this each time the screen returns.
        if(PreferencesUtil.getAppTheme(context)==0){
            findViewById(R.id.container_layout).setBackgroundColor(resources.getColor(R.color.colorBlack));
            ((TextView)findViewById(R.id.tv_navtitle)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView)findViewById(R.id.tv_packagename)).setTextColor(resources.getColor(R.color.colorWhite));
        }else {
            findViewById(R.id.container_layout).setBackgroundColor(resources.getColor(R.color.colorWhite));
            ((TextView)findViewById(R.id.tv_navtitle)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView)findViewById(R.id.tv_packagename)).setTextColor(resources.getColor(R.color.colorBlack));
        }
    }

    private void loadData(){
        // Keys are device type values as reported in the device tree; -1 is given the system name.
        devicenamemap.put((short)-1,getString(R.string.device_name_system));
        devicenamemap.put((short)3,getString(R.string.device_name_inverter));
        devicenamemap.put((short)5,getString(R.string.device_name_spctrl));
        devicenamemap.put((short)6,getString(R.string.device_name_splcd));
        devicenamemap.put((short)0x001B,getString(R.string.device_name_vision));
        devicenamemap.put((short)0x0036,getString(R.string.device_name_mastermoudel));


        // Passing false makes the cloud callback select the highest-id package and load its
        // firmware instead of opening the picker.
        loadFirmwarePackageOrDialog(false);
        // This runs before any cloud reply, so the rows first show with no firmware attached; the
        // firmware-list callback runs it again.
        displayEquipmentVersion();
    }

    /**
     * 显示设备版本
     */
    private void displayEquipmentVersion(){
        // Device_Tree is shared protocol state. When it is null the map keeps its earlier entries
        // and only the list below is rebuilt.
        if(ProtocolConstant.Device_Tree!=null){
            for(Equipment equipment: ProtocolConstant.Device_Tree){
                // Type -1 entries are skipped, so this loop never uses the system name stored in
                // devicenamemap.
                if(equipment.getDeviceType()==-1){
                    continue;
                }
                Firmware firmware = null;
                // Only the first firmware with a matching device type is attached. firmware stays
                // null when the chosen package has none, and onVersionClick then refuses the
                // update.
                for(Firmware frimwaretemp:firmwarelist){
                    if(frimwaretemp.getDeviceType()==equipment.getDeviceType()){
                        firmware = frimwaretemp;
                        break;
                    }
                }
                // Existing entries are reused and overwritten, so each device type keeps a single
                // VersionInfo; with two devices of the same type, the last one's data remains.
                VersionInfo info =  devicemap.get(equipment.getDeviceType());
                if(info==null){
                    info = new VersionInfo();
                }
                String devicestring = devicenamemap.get(equipment.getDeviceType());
                // A type with no name shows as unknown, with the type in four hex digits; for
                // example, type 66 gives (0042).
                if(TextUtils.isEmpty(devicestring)){
                    devicestring = getString(R.string.device_name_unknown)+"("+String.format("%04X",equipment.getDeviceType())+")";
                }

                info.setDevicename(devicestring);
                info.setDeviceno(equipment.getDeviceId());
                info.setDevicetype(equipment.getDeviceType());
                info.setDeviceversion(equipment.getVersion());
                info.setDisplayversion(equipment.getDisplayVersion());
                info.setFirmware(firmware);
                devicemap.put(equipment.getDeviceType(),info);
            }
        }

        // The list order is fixed. Type 0x001B comes first, then 0x0036 only when the Xcm16
        // connect status is set, then type 3 only when the Combi1 connect status is set. Types
        // without a map entry, and all other types, are left out.
        List<VersionInfo> versiondevicelist = new ArrayList<>();

        VersionInfo visionsystem = devicemap.get((short)0x001B);
        if(visionsystem!=null){
            versiondevicelist.add(visionsystem);
        }

        if(mainApplication.getDeviceStatus()!=null&&mainApplication.getDeviceStatus().isXcm16connectstatus()){
           VersionInfo mastermodule = devicemap.get((short)0x0036);
            if(mastermodule!=null){
                versiondevicelist.add(mastermodule);
            }
        }

        if(mainApplication.getDeviceStatus()!=null&&mainApplication.getDeviceStatus().isCombi1connectstatus()){
            VersionInfo inverter = devicemap.get((short)0x003);
            if(inverter!=null){
                versiondevicelist.add(inverter);
            }
        }

        versionAdapter.setDataList(versiondevicelist);
    }


    /**
     * 加载固件更新包列表
     */
    private void loadFirmwarePackageOrDialog(final boolean dialog) {
        // Requests the package list with the fixed argument 93. A failure or an empty reply leaves
        // the current list and selection as they were.
        requestHandle = FirmwareCloudRequest.loadFirmwarePackageList(93, new CloudResponse() {
            /**
             * 执行开始
             */
            @Override
            public void onstart() {

            }

            /**
             * 执行成功
             * @param statusCode
             * @param response
             */
            @Override
            public void onSuccess(int statusCode, String response) {
                LogUtil.d(TAG,"data:"+response);
                if(!TextUtils.isEmpty(response)){
                    final ResponseFirmwarePackage rfp = JSON.parseObject(response,new TypeReference<ResponseFirmwarePackage>(){});
                    if(rfp!=null){
                        // A missing or empty array keeps the earlier list, so this path never
                        // replaces the packages with nothing.
                        if(rfp.getFirmwarePackageArray()!=null&&rfp.getFirmwarePackageArray().size()>0){
                            firmwarePackagelist.clear();
                            firmwarePackagelist.addAll(rfp.getFirmwarePackageArray());
                            // Sorts by id in descending order; for example, ids 4, 9, 7 become 9,
                            // 7, 4, so index 0 holds the highest id.
                            Collections.sort(firmwarePackagelist, new Comparator<FirmwarePackage>() {
                                @Override
                                public int compare(FirmwarePackage first, FirmwarePackage second) {
                                    return second.getId()-first.getId();
                                }
                            });

                            if(dialog){
                                showFirmwarePackageSelectDialog();
                            }else{
                                // The default choice is the highest-id package; loading its
                                // firmware list then drives displayEquipmentVersion.
                                currfirmwarePackage = firmwarePackagelist.get(0);
                                tv_packagename.setText(currfirmwarePackage.getName());
                                loadFirmwareList(currfirmwarePackage.getId());
                            }
                        }
                    }
                }
            }
            /**
             * 执行失败
             * @param statusCode
             * @param response
             * @param throwable
             */
            @Override
            public void onFailure(int statusCode, String response, Throwable throwable) {
            }
            /**
             * 执行结束
             */
            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * 加载固件列表
     * @param packageId
     */
    private void loadFirmwareList(int packageId){
        // Overwrites requestHandle, so onStop can cancel only the most recent cloud list request.
        requestHandle  = FirmwareCloudRequest.loadFirmwareList(packageId, new CloudResponse() {
            /**
             * 执行开始
             */
            @Override
            public void onstart() {

            }

            /**
             * 执行成功
             *
             * @param statusCode
             * @param response
             */
            @Override
            public void onSuccess(int statusCode, String response) {
                LogUtil.d(TAG, "data:" + response);
                if (!TextUtils.isEmpty(response)) {
                    ResponseFirmwareList responseFirmwareList = JSON.parseObject(response, new TypeReference<ResponseFirmwareList>() {
                    });
                    if(responseFirmwareList!=null){
                        if(responseFirmwareList.getFirmwarePackage()!=null){
                            if(responseFirmwareList.getFirmwarePackage().getFirmwareArray()!=null&&responseFirmwareList.getFirmwarePackage().getFirmwareArray().size()>=0){
                                // The firmware list is replaced as a whole, then the rows are
                                // rebuilt so that each VersionInfo points at firmware from the
                                // newly chosen package, or at null if that package has none for
                                // its type.
                                firmwarelist.clear();
                                firmwarelist.addAll(responseFirmwareList.getFirmwarePackage().getFirmwareArray());
                                displayEquipmentVersion();
                            }
                        }
                    }
                }
            }

            /**
             * 执行失败
             *
             * @param statusCode
             * @param response
             * @param throwable
             */
            @Override
            public void onFailure(int statusCode, String response, Throwable throwable) {

            }

            /**
             * 执行结束
             */
            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * 开启定时任务
     */
    private void startTimerTask(){
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // No device-tree query is posted while the updating flag is set, so such queries
                // do not interleave with update commands.
                if(!mainApplication.isFirmwareUpdating()){
                    LogUtil.i(TAG,"定时任务进行....");
                    handler.sendEmptyMessage(100);
                }
            }
        };
        // Runs first after 100 ms, then every 5 s. onStart builds a new task each time and onStop
        // cancels it.
        timer.schedule(timerTask,100,5000);
    }

    /**
     * 开启定时查询更新状态任务
     */
    private void startQueryUpdateStatusTask(){
        // Created only after an accepted end command. Messages 500 and 600, or a reported progress
        // of 100, cancel it; otherwise timer.cancel in onDestroy ends it.
        queryUpdateStatusTask = new TimerTask() {
            @Override
            public void run() {
                LogUtil.i(TAG,"定时查询更新状态任务进行....");
                handler.sendEmptyMessage(400);
            }
        };
        timer.schedule(queryUpdateStatusTask,1000,1000);
    }

    /**
     * 发送设备树请求请求
     */
    private void loadDeviceTree(){
        // Sent to the address of the shared Connect_Device. The reply returns as a device-tree
        // query response and refreshes the list.
        RequestDataQueryDeviceTree requestDataQueryDeviceTree = new RequestDataQueryDeviceTree();
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(),requestDataQueryDeviceTree.getProtocolPackage());
    }

    /**
     * 显示固件包选择dialog
     */
    private void showFirmwarePackageSelectDialog(){
        // Names keep the order of firmwarePackagelist, so the selected row index maps straight
        // back to a package in onFirmwarePackageSelect.
        List<String> nameList = new ArrayList<>();
        for(FirmwarePackage fp: firmwarePackagelist){
            nameList.add(fp.getName());
        }

        // Here 10001 is the dialog identity checked in onListSingleSelect, separate from handler
        // message 10001; row 0 is preselected.
        listSingleSelectDialog = new ListSingleSelectDialog(getActivity(), 10001,getString(R.string.title_firmwarepackage));
        listSingleSelectDialog.setDataList(nameList,0);
        listSingleSelectDialog.setOnListSingleSelectListener(this);
        listSingleSelectDialog.setHeight(360);
        listSingleSelectDialog.show();
    }

    /**
     * 接收到下位机回应
     * @param responsePackage
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveDeviceResponse(ResponsePackage responsePackage){
        // Routes on the command type; each helper then routes on the operation type. Replies of
        // any other kind are ignored.
        LogUtil.d(TAG,"收到响应:"+responsePackage.getOperationType());
        switch (responsePackage.getCommendType()){
            case COMMAND_QUERY_RESPONSE_TYPE://查询指令响应
                queryDeviceResponse(responsePackage);
                break;
            case COMMAND_STARTEND_UPDATE_RESPONSE_TYPE://开始终止更新指令响应
                startendDeviceResponse(responsePackage);
                break;
            case COMMAND_UPDATE_RESPONSE_TYPE://更新指令响应
                updateDeviceResponse(responsePackage);
                break;
        }
    }


    private void queryDeviceResponse(ResponsePackage responsePackage){
        switch (responsePackage.getOperationType()){
            case Operation_Query_SystemUpdateStatus_Type://系统更新状态查询回应
                // Only a status reply whose device type matches the update in progress changes
                // anything; see showDeviceUpdateStatus.
                showDeviceUpdateStatus(responsePackage);
                break;
            case Operation_Query_DeviceTree_Type://设备树查询回应
                displayEquipmentVersion();
                break;
        }
    }

    private void startendDeviceResponse(ResponsePackage responsePackage){
        switch (responsePackage.getOperationType()){
            case Operation_Update_StartUp_Send_Type://开始更新指令
                // The reply has arrived, so the pending start timeout is removed before the status
                // is checked.
                if(handler.hasMessages(10001)){
                    handler.removeMessages(10001);
                }
                if(responsePackage.getResponseStatus()==0){
                    LogUtil.d(TAG,"开始指令响应成功");
                    // The counters use -1 rather than 0, so the first timeout or failure on packet
                    // 0 counts as a new packet and starts at 1.
                    timeroutpackagenum = -1;//超时数据包号清零
                    timerouttimes = 0;//超时次数也清零

                    failedpackagenum = -1;
                    failedtimes = 0;
                    //开始发包数据
                    sendDataUpdateCommand();

                }else{
                    //开始命令回应失败
                    LogUtil.d(TAG,"开始指令响应失败");
                    // A refused start ends the update at once, without the 10001 retries. It sends
                    // the failed-end command, which arms no timeout.
                    updateProgressDialog.dismiss();
                    mainApplication.setFirmwareUpdating(false);
                    ToastUtil.show(context,getString(R.string.toast_firmwareupdate_failed));
                    //发送终止命令
                    sendStartFailedEndUpdateCommand();
                }
                break;
            case Operation_Update_End_Send_Type://更新终止命令
                if(handler.hasMessages(10003)){
                    handler.removeMessages(10003);
                }
                if(responsePackage.getResponseStatus()==0){
                    LogUtil.d(TAG,"结束指令响应成功");
                    // currpackagenum reaches the packet count only after every packet was
                    // acknowledged. An end command sent after exhausted retries leaves it lower,
                    // which takes the failure branch.
                    if(currpackagenum>=currFirmwareData.getPackCount()){
                        //开始查询更新状态，完成进度
                        startQueryUpdateStatusTask();
                        updateProgressDialog.setMaxLength(100);
                        updateProgressDialog.setProgress(0);
                        updateProgressDialog.setProgressTitle(getString(R.string.hint_firmware_update));
                        currupdateprogress = 0;
                        handler.sendEmptyMessageDelayed(500,10000);
                    }else{
                        //传输失败,直接终止更新
                        updateProgressDialog.dismiss();
                        mainApplication.setFirmwareUpdating(false);
                        ToastUtil.show(context,getString(R.string.toast_firmwareupdate_failed));
                    }
                }else{
                    //更新命令回应失败
                    LogUtil.d(TAG,"结束指令响应失败");
                    updateProgressDialog.dismiss();
                    mainApplication.setFirmwareUpdating(false);
                    ToastUtil.show(context,getString(R.string.toast_firmwareupdate_failed));
                }
                break;
            // Only logged: the failed-end reply changes no state and has no timeout to clear.
            case Operation_Update_FailedEnd_Send_Type:
                if(responsePackage.getResponseStatus()==0){
                    LogUtil.d(TAG,"失败更新-结束指令响应成功");
                }else{
                    LogUtil.d(TAG,"失败更新-结束指令响应失败");
                }
                break;
        }
    }

    private void updateDeviceResponse(ResponsePackage responsePackage){
        if(responsePackage.getOperationType()==UserOperationTypeEnum.Operation_Update_Data_Send_Type){
            // Any data reply removes the pending 10002 timeout, so each send waits for either one
            // reply or one timeout.
            if(handler.hasMessages(10002)){
                handler.removeMessages(10002);
            }
            if(responsePackage.getResponseStatus()==0){
                LogUtil.d(TAG,"固件数据发送成功:"+currpackagenum);
                // Advances only on success. With 10 packets, the reply for packet 9 makes
                // currpackagenum 10, which equals the count and triggers the end command.
                currpackagenum++;
                if(currpackagenum>=currFirmwareData.getPackCount()){
                    LogUtil.d(TAG,"固件数据发送完毕");
                    updateProgressDialog.setProgress(100);
                    //发送结束命令
                    commandtimerouttimes = 0;
                    sendEndUpdateCommand();
                }else{
                    //发送下一包
                    sendDataUpdateCommand();
                }
            }else{
                LogUtil.d(TAG,"固件数据发送失败:"+currpackagenum);
                // Failures are counted per packet, like timeouts, but allow five resends instead
                // of three.
                if(failedpackagenum!=currpackagenum){
                    failedpackagenum = currpackagenum;
                    failedtimes = 1;
                }else{
                    failedtimes++;
                }
                if(failedtimes<=5){
                    //重发包
                    sendDataUpdateCommand();
                }else{
                    //重发包次数太多，直接终止
                    commandtimerouttimes = 0;
                    sendEndUpdateCommand();
                }
            }
        }
    }

    /**
     * 显示设备更新状态
     * @param responsePackage
     */
    private void showDeviceUpdateStatus(ResponsePackage responsePackage){
        ResponseSystemUpdateStatus responseSystemUpdateStatus = new ResponseSystemUpdateStatus();
        responseSystemUpdateStatus.parseResponsePackage(responsePackage);
        LogUtil.d(TAG,"设备更新状态:"+ "deviceType:"+responseSystemUpdateStatus.getDeviceType()+
                ",deviceId:"+responseSystemUpdateStatus.getDeviceId()+",status:"+responseSystemUpdateStatus.getStatus()+
                ",progress:"+responseSystemUpdateStatus.getProgress());
        // Acts only while an update runs and only for the type of the device being updated; other
        // status replies are logged and dropped.
        if(mainApplication.isFirmwareUpdating()&&(responseSystemUpdateStatus.getDeviceType()==currUpdateFirmwareVerison.getDevicetype())){
            // Only status 2 moves the dialog or the timers; any other status leaves a pending 500
            // or 600 to run its course.
            if(responseSystemUpdateStatus.getStatus()==2){//正在更新
                // This message is pending only before the first in-progress reply, which swaps the
                // 10 s no-status limit for the 60 s no-progress limit.
                if(handler.hasMessages(500)){
                    handler.removeMessages(500);
                    handler.sendEmptyMessageDelayed(600,60000);
                }
                updateProgressDialog.setProgress(responseSystemUpdateStatus.getProgress());
                //有变化才会延时
                if(currupdateprogress!=responseSystemUpdateStatus.getProgress()) {
                    LogUtil.d(TAG, "更新进度状态，对比上一次==有变化");
                    if(handler.hasMessages(600)){
                        handler.removeMessages(600);
                    }
                    handler.sendEmptyMessageDelayed(600,60000);
                }else{
                    LogUtil.d(TAG,"更新进度状态，对比上一次==没有变化");
                }
                currupdateprogress = responseSystemUpdateStatus.getProgress();
                // At 100 the failure timer and polling stop, and success is shown 5 s later
                // through message 700.
                if(responseSystemUpdateStatus.getProgress()>=100){
                    if(handler.hasMessages(600)){
                        handler.removeMessages(600);
                    }
                    queryUpdateStatusTask.cancel();
                    handler.sendEmptyMessageDelayed(700,5000);
                }
            }
        }
    }


    /**
     * 显示更新进度
     */
    private void showUpdateProgress() {
        // Built anew for each update. Later steps only change its title, maximum and progress, and
        // each failure path dismisses it.
        updateProgressDialog = new FirmwareUpdateProgressDialog(getActivity());
        updateProgressDialog.setProgressTitle(getString(R.string.hint_firmware_download));
        updateProgressDialog.setProgressDevice(currUpdateFirmwareVerison.getDevicename());
        updateProgressDialog.setMaxLength(100);
        updateProgressDialog.setProgress(0);
        updateProgressDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                dismissActivity();
                break;
            case R.id.layout_firmwarepackage:
                showFirmwarePackageSelectDialog();
                break;
        }
    }

    /**
     * 点击固件版本，开始升级固件
     * @param versionInfo
     */
    @Override
    public void onVersionClick(VersionInfo versionInfo) {
        // The tapped row is stored before the checks; every later step of the update reads its
        // firmware, device type and device number from this field.
        currUpdateFirmwareVerison = versionInfo;
        if(currUpdateFirmwareVerison ==null
                || currUpdateFirmwareVerison.getFirmware()==null
                || TextUtils.isEmpty(currUpdateFirmwareVerison.getFirmware().getFileId())){
            //没有可用固件，不能进行版本升级
            ToastUtil.show(context,getString(R.string.toast_firmware_error));
            return;
        }
        // Storage permissions are needed because the firmware file is kept under external storage.
        // Request code 200 is answered in onRequestPermissionsResult and is separate from handler
        // message 200.
        if (PermissionsCheckerUtil.lacksPermissions(context,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            LogUtil.d(TAG,"申请权限");
            PermissionGen.with(this)
                    .addRequestCode(200)
                    .permissions(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .request();
        }else{
            showUpdateFirmwareStartDialog();
        }
    }

    /**
     * 显示更新确认提示
     */
    private void showUpdateFirmwareStartDialog() {
        // The sub-message depends on whether this version is marked for forced update; the answer
        // returns through onPrompt.
        PromptDialog promptDialog = new PromptDialog(getActivity(), getString(R.string.hint_firmwareupdate_start));
        if(currUpdateFirmwareVerison.isForceupdate()){
            promptDialog.setSubMessage(getString(R.string.hint_firmwareupdate_force));
        }else{
            promptDialog.setSubMessage(getString(R.string.hint_firmwareupdate_normal));
        }
        promptDialog.setOnPromptListener(this);
        promptDialog.show();
    }

    @Override
    public void onPrompt(int type) {
        // Type 1 is taken as confirmation, and any other type does nothing. A forced update needs
        // a Protocol_Version of at least 1307; at 1306, for example, only a toast is shown.
        if (type == 1) {
            if(currUpdateFirmwareVerison.isForceupdate()&&ProtocolConstant.Protocol_Version<1307){
                ToastUtil.show(context,getString(R.string.toast_firmwareforceupdate_nosuppor));
            }else{
                handler.sendEmptyMessage(200);
            }
        }
    }


    /***
     * dialog选择事件
     * @param identity dialog的唯一标识
     * @param selectId 选项值
     */
    @Override
    public void onListSingleSelect(int identity, int selectId) {
        LogUtil.d(TAG, "onListSingleSelect:identity=" + identity + ",row=" + selectId);
        // -1 means no row was chosen: the dialog is closed and dropped without changing the
        // package.
        if (selectId == -1){
            if(listSingleSelectDialog!=null){
                listSingleSelectDialog.dismiss();
                listSingleSelectDialog = null;
            }
            return;
        }

        switch (identity) {
            case 10001:
                onFirmwarePackageSelect(selectId);
                break;
        }
    }

    private void onFirmwarePackageSelect(int row) {
        // A row index outside the list keeps the current package but still closes the dialog.
        if(firmwarePackagelist.size()>row){
            currfirmwarePackage = firmwarePackagelist.get(row);
            tv_packagename.setText(currfirmwarePackage.getName());
            loadFirmwareList(currfirmwarePackage.getId());
        }
        if(listSingleSelectDialog!=null){
            listSingleSelectDialog.dismiss();
            listSingleSelectDialog = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 200://内存权限申请返回
                // If grantResults is empty, the loop never runs and granted stays true.
                boolean granted = true;
                for(int result:grantResults){
                    if(result != android.content.pm.PackageManager.PERMISSION_GRANTED){
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    showUpdateFirmwareStartDialog();
                } else {
                    ToastUtil.show(context,getString(R.string.toast_open_readwrite));
                }
                break;
        }
    }


    /////////////////////////////////////////////////固件升级算法///////////////////////////////////////////////////////
    /**
     * 检测是否能够进行升级，找寻本地固件是否是当前更新的
     */
    private void checkdownloadfirmware(){
        LogUtil.d(TAG,"检测固件是否需要下载");

        //显示更新进度对话框，进度为0
        showUpdateProgress();



        // The firmware is kept in a firmware folder under a directory named after the app package
        // on external storage, in a file named by the firmware file id.
        File firmwaredir = new File(Environment.getExternalStorageDirectory(), mainApplication.getPackageName()+"/firmware");
        File file = new File(firmwaredir, currUpdateFirmwareVerison.getFirmware().getFileId());
        // The file id comes from the cloud firmware list, so its canonical path must stay under
        // the firmware directory; otherwise the update stops before any download.
        if(!isInsideDirectory(firmwaredir, file)){
            LogUtil.d(TAG,"固件文件路径无效");
            mainApplication.setFirmwareUpdating(false);
            updateProgressDialog.dismiss();
            ToastUtil.show(context,getString(R.string.toast_firmware_error));
            return;
        }
        // A cached file is used only when its MD5 equals the server's value. A mismatch, or an
        // exception while hashing, deletes the file and downloads it again.
        if(file.exists()){
            //固件文件检测是否是最新的固件
            boolean updatefirmware = false;
            try {
                String md5Code = EncryptUtil.getFileMD5(file.getAbsolutePath());
                LogUtil.d(TAG,"固件文件md5："+md5Code+"，服务器md5："+currUpdateFirmwareVerison.getFirmware().getFileMd());
                if(currUpdateFirmwareVerison.getFirmware().getFileMd().equals(md5Code)){
                    updatefirmware = true;
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(updatefirmware){
                checkFirmwareFile(file);
            }else{
                //删除文件，从新下载
                file.delete();
                downloadFirmwareFile(file);
            }
        }else{
            if(!file.getParentFile().exists()){
                LogUtil.d(TAG,"父文件夹不存在");
                file.mkdirs();
            }
            if(file.exists()){
                LogUtil.d(TAG,"删除目标文件");
                file.delete();
            }
            //固件下载
            downloadFirmwareFile(file);
        }
    }

    /**
     * 判断文件是否位于指定目录之内
     * @param dir
     * @param file
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            // The separator is appended so that a sibling folder such as firmware2 does not count
            // as inside firmware. A path whose canonical form cannot be resolved counts as
            // outside.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 固件下载
     * @param file
     */
    private void downloadFirmwareFile(final File file) {
        LogUtil.d(TAG,"固件下载");
        // The dialog is reset to 0 under the download title, since a stale cached file also ends
        // up here after the progress dialog was first shown.
        updateProgressDialog.setMaxLength(100);
        updateProgressDialog.setProgress(0);
        updateProgressDialog.setProgressTitle(getString(R.string.hint_firmware_download));
        FirmwareCloudRequest.downloadFirmware(currUpdateFirmwareVerison.getFirmware().getFileId(), file, new CloudDownloadResponse() {

            /**
             * 执行开始
             */
            @Override
            public void onstart() {
                LogUtil.i(TAG,"下载开始");
            }

            /**
             * 下载进度
             *
             * @param totalSize
             * @param downSize
             */
            @Override
            public void onProgress(long totalSize, long downSize) {
                LogUtil.i(TAG,"下载进度 totalsize:"+totalSize+",downsize:"+downSize);
                // Example: 512 of 2048 bytes gives 25.0, shown as 25.
                double percent = downSize*1.0/totalSize*100;
                updateProgressDialog.setProgress((int) percent);
            }

            /**
             * 执行成功
             *
             * @param statusCode
             * @param file
             */
            @Override
            public void onSuccess(int statusCode, File file) {
                LogUtil.i(TAG,"下载成功:"+file.getAbsolutePath());
                // The downloaded file goes through the same expansion and integrity checks as a
                // cached one.
                checkFirmwareFile(file);
            }

            /**
             * 执行失败
             *
             * @param statusCode
             * @param throwable
             */
            @Override
            public void onFailure(int statusCode, Throwable throwable) {
                LogUtil.i(TAG,"下载失败:"+throwable.getMessage());
                // A failed download ends the update; nothing has been sent to the device at this
                // point.
                mainApplication.setFirmwareUpdating(false);
                updateProgressDialog.dismiss();
                ToastUtil.show(context,getString(R.string.toast_firmwaredownload_failed));
            }

            /**
             * 执行结束
             */
            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * 固件包检测
     * @param file
     */
    private void checkFirmwareFile(File file){
        LogUtil.d(TAG,"固件包检测");
        updateProgressDialog.setMaxLength(100);
        // Progress is set to 100 to mark the download step as done while the file is checked.
        updateProgressDialog.setProgress(100);
        updateProgressDialog.setProgressTitle(getString(R.string.hint_firmware_check));
        // The expanded output has a fixed name, and any earlier copy is deleted below, so each
        // check expands the firmware afresh.
        String dirpath = mainApplication.getPackageName()+"/firmware/expandfirmware.out";
        File expandfile = new File(Environment.getExternalStorageDirectory(), dirpath);
        if(!expandfile.getParentFile().exists()){
            LogUtil.d(TAG,"文件夹不存在");
            expandfile.mkdirs();
        }
        if(expandfile.exists()){
            LogUtil.d(TAG,"删除解压文件");
            expandfile.delete();
        }
        FileLZW fileLZW = new FileLZW();
        boolean result = false;
        try {
            // An IOException leaves result false, which takes the same failure path as a failed
            // expansion.
            result = fileLZW.expand(file.getAbsolutePath(),expandfile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        LogUtil.d(TAG,"文件解压:"+result);
        if(!result){
            LogUtil.d(TAG,"解压文件失败");
            mainApplication.setFirmwareUpdating(false);
            updateProgressDialog.dismiss();
            ToastUtil.show(context,getString(R.string.toast_firmware_fileerror));
            return;
        }

        if(!expandfile.exists()){
            LogUtil.d(TAG,"解压文件不存在");
            mainApplication.setFirmwareUpdating(false);
            updateProgressDialog.dismiss();
            ToastUtil.show(context,getString(R.string.toast_firmware_fileerror));
            return;
        }

        // The whole file is read into one byte array, so its length must fit in an int.
        if(expandfile.length()>Integer.MAX_VALUE){
            LogUtil.d(TAG,"解压文件太大");
            mainApplication.setFirmwareUpdating(false);
            updateProgressDialog.dismiss();
            ToastUtil.show(context,getString(R.string.toast_firmware_fileerror));
            return;
        }

        int totalbytenum = (int) expandfile.length();
        LogUtil.d(TAG,"总字节数:"+totalbytenum);
        byte[] bytes = new byte[totalbytenum];
        boolean read = false;
        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(expandfile));
            int readnum = 0;
            int currbytenum = 0;
            // read may return fewer bytes than requested, so the loop advances the offset until
            // the array is full or the stream ends.
            while (readnum!=-1){
                readnum = bis.read(bytes,currbytenum,totalbytenum-currbytenum);
                LogUtil.d(TAG,"读取字节数:"+readnum);
                if(readnum>0){
                    currbytenum += readnum;
                }
                if(currbytenum==totalbytenum){
                    break;
                }
            }
            bis.close();
            read = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(!read){
            LogUtil.d(TAG,"解压文件读取失败");
            mainApplication.setFirmwareUpdating(false);
            updateProgressDialog.dismiss();
            ToastUtil.show(context,getString(R.string.toast_firmware_fileerror));
            return;
        }
        //数据包校验
        int datalength = bytes.length-32;

        //固件md5校验
        String fileUpgemd = new String(bytes, datalength, 32, StandardCharsets.US_ASCII);
        //计算Md5
        byte[] alldatabytes = new byte[datalength];
        System.arraycopy(bytes,0,alldatabytes,0,datalength);
        String md5 = null;
        try {

            md5 = EncryptUtil.getDataMD5(alldatabytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if(TextUtils.isEmpty(md5)){
            LogUtil.d(TAG,"解压文件md5值为空");
            mainApplication.setFirmwareUpdating(false);
            updateProgressDialog.dismiss();
            ToastUtil.show(context,getString(R.string.toast_firmware_fileerror));
            return;
        }
        // The comparison is exact, so the stored digest must match the output of getDataMD5
        // character for character.
        if(!fileUpgemd.equals(md5)){
            LogUtil.d(TAG,"解压文件md5校验失败");
            mainApplication.setFirmwareUpdating(false);
            updateProgressDialog.dismiss();
            ToastUtil.show(context,getString(R.string.toast_firmware_fileerror));
            return;
        }

        currFirmwareData = new FirmwareData();
        currFirmwareData.parseFirmware(bytes);
        //包分割校验
        int expectedbytenum = 256+(currFirmwareData.getPackCount())*520+32;
        LogUtil.d(TAG,"计算文件字节数:"+expectedbytenum);
        if(totalbytenum!=expectedbytenum){
            LogUtil.d(TAG,"解压文件长度不一致");
            mainApplication.setFirmwareUpdating(false);
            updateProgressDialog.dismiss();
            ToastUtil.show(context,getString(R.string.toast_firmware_fileerror));
            return;
        }
        //发送失败结束指令
        sendStartFailedEndUpdateCommand();
        // 去掉头部256字节和末尾32字节md5，保存固件数据包内容
        int updatelength = bytes.length-32-256;
         // After the size check this holds exactly packCount * 520 bytes, so sendDataUpdateCommand
         // can find slot n at offset n * 520.
         updatebytes = new byte[updatelength];
        System.arraycopy(bytes,256,updatebytes,0,updatelength);
        handler.sendEmptyMessageDelayed(300,1000);

        updateProgressDialog.setMaxLength(100);
        updateProgressDialog.setProgress(0);
        updateProgressDialog.setProgressTitle(getString(R.string.hint_firmware_transfer));
    }

    /**
     * 开始进行更新和数据传输
     */
    private void startUpdating(){
        LogUtil.d(TAG,"开始进行更新");
        // Counters restart here, so a retried or repeated update begins at packet 0 with a fresh
        // start-command budget.
        currpackagenum = 0;
        commandtimerouttimes = 0;
        sendStartUpdateCommand();
    }

    /**
     * 发送开始更新指令
     */
    private void sendStartUpdateCommand(){
        LogUtil.d(TAG,"发送开始命令");
        RequestFirmwareUpdateStartEnd requestFirmwareUpdateStart;
       // The forced variant also carries the target device type and number; both variants carry
       // the packet count and the file id.
       if(currUpdateFirmwareVerison.isForceupdate()){
           requestFirmwareUpdateStart = RequestFirmwareUpdateStartEnd.initForceStartWithPackageNum(
                   currUpdateFirmwareVerison.getDevicetype(),
                   currUpdateFirmwareVerison.getDeviceno(),
                   currFirmwareData.getPackCount(),
                   currUpdateFirmwareVerison.getFirmware().getFileId());
       }else{
           requestFirmwareUpdateStart = RequestFirmwareUpdateStartEnd.initStartWithPackageNum(currFirmwareData.getPackCount(),currUpdateFirmwareVerison.getFirmware().getFileId());
       }
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(),requestFirmwareUpdateStart.getProtocolPackage());
        // Arms the 3 s start timeout handled by 10001; the start reply removes it.
        handler.sendEmptyMessageDelayed(10001,3*1000);
    }


    /**
     * 发送失败结束指令
     */
    private void sendStartFailedEndUpdateCommand(){
        LogUtil.d(TAG,"失败更新-发送结束命令");
        RequestFirmwareUpdateStartEnd requestFirmwareStartEnd;
        // Chooses forced or normal in the same way as the start command, so the pair matches the
        // update that was begun.
        if(currUpdateFirmwareVerison.isForceupdate()){
            requestFirmwareStartEnd = RequestFirmwareUpdateStartEnd.initForceFailedEndWithPackageNum(
                    currUpdateFirmwareVerison.getDevicetype(),
                    currUpdateFirmwareVerison.getDeviceno(),
                    currFirmwareData.getPackCount(),
                    currUpdateFirmwareVerison.getFirmware().getFileId());
        }else{
            requestFirmwareStartEnd = RequestFirmwareUpdateStartEnd.initFailedEndWithPackageNum(currFirmwareData.getPackCount(),currUpdateFirmwareVerison.getFirmware().getFileId());
        }
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(),requestFirmwareStartEnd.getProtocolPackage());
    }

    /**
     * 发送结束更新指令
     */
    private void sendEndUpdateCommand(){
        LogUtil.d(TAG,"发送结束命令");
        RequestFirmwareUpdateStartEnd requestFirmwareStartEnd;
        if(currUpdateFirmwareVerison.isForceupdate()){
            requestFirmwareStartEnd = RequestFirmwareUpdateStartEnd.initForceEndWithPackageNum(
                    currUpdateFirmwareVerison.getDevicetype(),
                    currUpdateFirmwareVerison.getDeviceno(),
                    currFirmwareData.getPackCount(),
                    currUpdateFirmwareVerison.getFirmware().getFileId());
        }else{
            requestFirmwareStartEnd = RequestFirmwareUpdateStartEnd.initEndWithPackageNum(currFirmwareData.getPackCount(),currUpdateFirmwareVerison.getFirmware().getFileId());
        }
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(),requestFirmwareStartEnd.getProtocolPackage());
        // Arms the 3 s end timeout handled by 10003; the end reply removes it.
        handler.sendEmptyMessageDelayed(10003,3*1000);
    }

    /**
     * 查询系统更新状态请求
     */
    private void querySystemUpdateStatus(){
        RequestDataQuerySystemUpdateStatus requestDataQuerySystemUpdateStatus = new RequestDataQuerySystemUpdateStatus();
        // The reply is handled by showDeviceUpdateStatus through the query response route.
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(),requestDataQuerySystemUpdateStatus.getProtocolPackage());
    }

    /**
     * 发送数据指令
     */
    private void sendDataUpdateCommand(){
        LogUtil.d(TAG,"固件数据发送 总数:"+(currFirmwareData.getPackCount())+",当前："+currpackagenum);
        // Progress counts acknowledged packets; for example, packet 3 of 10 shows 30 before it is
        // sent.
        double percent = currpackagenum*1.0/(currFirmwareData.getPackCount())*100;
        updateProgressDialog.setProgress((int) percent);
        byte[] databyte = new byte[520];
        // Slot n starts at n * 520; for example, packet 2 covers bytes 1040 to 1559 of
        // updatebytes.
        System.arraycopy(updatebytes, currpackagenum*520,databyte,0,520);
        // The payload length is read from bytes 516 and 517 of the slot, passed to
        // ByteUtil.byte2short with 517 first; only that many leading bytes of the slot are sent.
        short datalength = ByteUtil.byte2short(new byte[]{databyte[517],databyte[516]});

        byte[] sendData = new byte[datalength];
        System.arraycopy(databyte,0,sendData,0,datalength);

        RequestFirmwareUpdateSendData requestFirmwareUpdateSendData = new RequestFirmwareUpdateSendData();
        // The packet number goes out as the sequence number. updateDeviceResponse reads no number
        // from the reply and acts on currpackagenum instead.
        requestFirmwareUpdateSendData.setSn(currpackagenum);
        requestFirmwareUpdateSendData.setData(sendData);

        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(),requestFirmwareUpdateSendData.getProtocolPackage());
        // The first packet gets 15 s before timing out; later packets get 3 s.
        if(currpackagenum==0){
            handler.sendEmptyMessageDelayed(10002,15*1000);
        }else{
            handler.sendEmptyMessageDelayed(10002,3*1000);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        setAppTheme();
        // A fresh 5 s device-tree task is scheduled on each start, matching the cancel in onStop.
        startTimerTask();
        // Guarded because registration may have survived onStop while an update was running.
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels only the device-tree task. The status-poll task and the handler timeouts keep
        // running, so an update in progress continues.
        timerTask.cancel();
        // An update running here goes on in the background, so the device's replies stay wanted.
        if(!mainApplication.isFirmwareUpdating())
            EventBus.getDefault().unregister(this);
        // Cancels a cloud list request still in flight; the firmware download is not tracked by
        // requestHandle.
        if(requestHandle!=null&&!requestHandle.isFinished()&&!requestHandle.isCancelled()){
            requestHandle.cancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the Timer stops every task scheduled on it, including status polling.
        // Removing all handler messages drops any pending timeouts and posted steps.
        timer.cancel();
        handler.removeCallbacksAndMessages(null);
        // Still registered only if this screen's update outlived onStop: it ends with the screen.
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
            mainApplication.setFirmwareUpdating(false);
        }
    }

}
