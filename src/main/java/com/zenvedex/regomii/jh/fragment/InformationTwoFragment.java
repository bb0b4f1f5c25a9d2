/*
 * Shows the installed versions of the app and of the connected devices in a list, and runs a
 * firmware update for a device the user picks. A repeating timer posts handler message 100, which
 * asks the cloud for the latest matching firmware and asks the device for its tree.
 * displayEquipmentVersion then pairs each device type with its firmware into devicemap and the
 * adapter. Tapping a row leads through a permission check and a confirm dialog into the handler's
 * numbered messages: download, verification, unpacking, and then start, data and end commands over
 * BLE. Replies arrive as EventBus ResponsePackage events and drive each next step, while delayed
 * handler messages act as timeouts. checkFirmwareFile must fill currFirmwareData and updatebytes
 * before message 300 starts the transfer.
 */
package com.zenvedex.regomii.jh.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.zenvedex.regomii.jh.activity.AdvanceFirmwareUpdateActivity;
import com.zenvedex.regomii.jh.adapter.VersionAdapter;
import com.zenvedex.regomii.jh.model.Firmware;
import com.zenvedex.regomii.jh.model.FirmwareData;
import com.zenvedex.regomii.jh.model.ResponseFirmwareList;
import com.zenvedex.regomii.jh.model.ThemeEvent;
import com.zenvedex.regomii.jh.model.VersionInfo;
import com.zenvedex.regomii.jh.utils.PreferencesUtil;
import com.zenvedex.regomii.jh.utils.ToastUtil;
import com.zenvedex.regomii.jh.view.FirmwareUpdateProgressDialog;
import com.zenvedex.regomii.jh.view.PromptDialog;
import com.zenvedex.utils.ByteUtil;
import com.zenvedex.utils.EncryptUtil;
import com.zenvedex.utils.FileLZW;
import com.zenvedex.utils.LogUtil;
import com.zenvedex.utils.PermissionsCheckerUtil;
import com.zenvedex.utils.VersionUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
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
 * Is its own listener for version row taps, for the confirm dialog's answer and for taps on the
 * hidden advanced-update button.
 */
public class InformationTwoFragment extends BaseFragment implements VersionAdapter.OnVersionClickListener, PromptDialog.OnPromptListener, View.OnClickListener {
    private ListView listview_version;
    private VersionAdapter versionAdapter;
    /**
     * Replaced as a whole on each cloud reply. displayEquipmentVersion takes the first entry whose
     * device type matches a device.
     */
    private List<Firmware> firmwarelist = new ArrayList<>();//固件包列表
    /**
     * Keyed by device type, so two devices of the same type share one VersionInfo and the one read
     * later overwrites the fields.
     */
    private Map<Short, VersionInfo> devicemap = new HashMap();//当前拓扑设备列表
    private Map<Short, String> devicenamemap = new HashMap();//设备名称列表
    /**
     * Handle of the latest cloud firmware-list request. onStop cancels it if it is still running.
     */
    private RequestHandle requestHandle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.information_two_fragment, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        //设置设备名称
        devicenamemap.put((short) -1,getString(R.string.device_name_system));
        devicenamemap.put((short) 3,getString(R.string.device_name_inverter));
        devicenamemap.put((short) 27,getString(R.string.device_name_vision));
        devicenamemap.put((short) 54,getString(R.string.device_name_mastermoudel));

        listview_version = view.findViewById(R.id.listview_version);
        versionAdapter = new VersionAdapter(context, new ArrayList<>());
        versionAdapter.setOnVersionClickListener(this);
        listview_version.setAdapter(versionAdapter);
        view.findViewById(R.id.ib_advupdate).setOnClickListener(this);
        //立即进行一次
        displayEquipmentVersion();
    }

    private void setAppTheme() {
        // Reads views through getView(), so it can run only while the fragment's view exists: from
        // onStart and from theme events. Theme 0 gets a white title; any other value gets a black
        // one.
        int theme = PreferencesUtil.getAppTheme(context);
        if (theme == 0) {
            ((TextView) getView().findViewById(R.id.tv_version_title)).setTextColor(resources.getColor(R.color.colorWhite));
            ((ImageView) getView().findViewById(R.id.ib_advupdate)).setImageResource(R.mipmap.diedaishengji_black);
        } else {
            ((TextView) getView().findViewById(R.id.tv_version_title)).setTextColor(resources.getColor(R.color.colorBlack));
            ((ImageView) getView().findViewById(R.id.ib_advupdate)).setImageResource(R.mipmap.diedaishengji_white);
        }
    }

    @Override
    public void onVersionClick(VersionInfo versionInfo) {
        // Stored before the checks, so even a rejected row replaces the selection. The download,
        // the commands and the status matching all read this field later.
        currUpdateFirmwareVerison = versionInfo;
        if (currUpdateFirmwareVerison == null || currUpdateFirmwareVerison.getFirmware() == null ||
                TextUtils.isEmpty(currUpdateFirmwareVerison.getFirmware().getFileId())) {
            ToastUtil.show(context, getString(R.string.toast_firmware_error));
            return;
        }
        // Request code 200 is answered in onRequestPermissionsResult. That code is separate from
        // handler message 200.
        if(PermissionsCheckerUtil.lacksPermissions(context, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")) {
            //申请读写权限
            LogUtil.d(TAG, "申请权限");
            PermissionGen.with(this)
                    .addRequestCode(200)
                    .permissions("android.permission.READ_EXTERNAL_STORAGE",
                            "android.permission.WRITE_EXTERNAL_STORAGE")
                    .request();
        } else {
            showUpdateFirmwareStartDialog();
        }
    }

    private void showUpdateFirmwareStartDialog() {
        PromptDialog promptDialog = new PromptDialog(getActivity(), getString(R.string.hint_firmwareupdate_start));
        promptDialog.setOnPromptListener(this);
        promptDialog.show();
    }

    /**
     * Only flag 1 posts message 200, which starts the update chain. Flags 0 and 2 do nothing.
     */
    @Override
    public void onPrompt(int flag) {
        switch (flag) {
            case 0:
                break;
            case 1:
                this.handler.sendEmptyMessage(200);
                break;
            case 2:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 200:
                // Starts as true, so an empty grantResults array counts as granted. A single
                // denied permission turns it false.
                boolean isGranted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        isGranted = false;
                    }
                }
                if (isGranted) {
                    showUpdateFirmwareStartDialog();
                } else {
                    ToastUtil.show(context, getString(R.string.toast_open_readwrite));
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void onStart() {
        // onStop cancels the previous TimerTask, so each start schedules a new one. The
        // registration check is needed because an update in progress keeps the fragment registered
        // through onStop.
        super.onStart();
        setAppTheme();
        startTimerTask();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        timerTask.cancel();
        // An update running here goes on in the background, so the device's replies stay wanted.
        if (!mainApplication.isFirmwareUpdating())
            EventBus.getDefault().unregister(this);
        // Cancels an unfinished cloud request so that its callbacks, which update the list and
        // send BLE data, don't run while the fragment is stopped.
        if (requestHandle != null) {
            if (!requestHandle.isFinished() && !requestHandle.isCancelled()) {
                requestHandle.cancel(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();
        // Drops every pending retry, timeout and result message, so no delayed update step runs
        // after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
        // Still registered only if this screen's update outlived onStop: it ends with the screen.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
            mainApplication.setFirmwareUpdating(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeTheme(ThemeEvent event) {
        setAppTheme();
        versionAdapter.notifyDataSetChanged();
    }

    /**
     * Counts timeouts of the start or end command. Both commands share this counter, and it is
     * reset before each new command sequence.
     */
    private int commandtimerouttimes = 0;
    /**
     * Packet number whose timeouts timerouttimes is counting. A timeout on a different packet
     * restarts the count at 1.
     */
    private int timeroutpackagenum = 0;
    private int timerouttimes = 0;
    /**
     * Same scheme as the timeout pair, but counting error replies for one packet.
     */
    private int failedpackagenum = 0;
    private int failedtimes = 0;
    /**
     * One Timer runs both the 5 s refresh task and the 1 s status-query task. Only onDestroy
     * cancels the Timer itself.
     */
    private Timer timer = new Timer();
    private TimerTask timerTask;
    /**
     * The message codes form the update's state machine: 100 refresh, 200 begin, 300 start
     * transfer, 400 query status, 10001/10002/10003 timeouts of the start, data and end commands,
     * 500/600 failure, 700 success. Timer tasks only post codes, so the work runs in handleMessage
     * on this handler's thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "Handler message:" + msg.what);
            switch (msg.what) {
                case 100:
                    loadLastMatchFirmwarePackage();
                    break;
                case 200:
                    // While this flag is set, the refresh task posts nothing, and onStop keeps the
                    // EventBus subscription.
                    mainApplication.setFirmwareUpdating(true);
                    checkdownloadfirmware();
                    break;
                case 300:
                    startUpdating();
                    break;
                case 400://查询设备更新状态
                    querySystemUpdateStatus();
                    break;
                case 10001: //开始包
                    // sendStartUpdateCommand re-arms this message each time. With the counter
                    // reset to 0, timeouts 1 to 3 each resend the command, and the fourth timeout
                    // reports failure.
                    commandtimerouttimes++;
                    if (commandtimerouttimes <= 3) {
                        sendStartUpdateCommand();
                    } else {
                        //失败通知
                        mainApplication.setFirmwareUpdating(false);
                        updateProgressDialog.dismiss();
                        ToastUtil.show(context, getString(R.string.toast_firmwareupdate_failed));
                    }
                    break;
                case 10002: //数据包超时
                    // Example: the first timeout on packet 4 sets the count to 1 and resends.
                    // Timeouts 2 and 3 resend again. The fourth goes past 3 and sends the end
                    // command instead.
                    if (timeroutpackagenum != currpackagenum) {
                        timeroutpackagenum = currpackagenum;
                        timerouttimes = 1;
                    } else {
                        timerouttimes++;
                    }
                    if (timerouttimes <= 3) {
                        sendDataUpdateCommand();
                    } else {
                        //发送结束，进行查询
                        commandtimerouttimes = 0;
                        sendEndUpdateCommand();
                    }
                    break;
                case 10003: //结束包
                    commandtimerouttimes++;
                    if (commandtimerouttimes <= 3) {
                        sendEndUpdateCommand();
                    } else {
                        //失败通知
                        mainApplication.setFirmwareUpdating(false);
                        updateProgressDialog.dismiss();
                        ToastUtil.show(context, getString(R.string.toast_firmwareupdate_failed));
                    }
                    break;
                case 500: //未收到更新状态
                // 500 fires when no in-progress status arrives within 10 s of the end command's
                // success reply. 600 fires when the progress stays the same for 60 s. Both stop
                // the status polling.
                case 600: //更新进度没有变化
                    //失败通知
                    mainApplication.setFirmwareUpdating(false);
                    queryUpdateStatusTask.cancel();
                    updateProgressDialog.dismiss();
                    ToastUtil.show(context, getString(R.string.toast_firmwareupdate_failed));
                    break;
                case 700: //更新成功提示
                    mainApplication.setFirmwareUpdating(false);
                    updateProgressDialog.dismiss();
                    ToastUtil.show(context, getString(R.string.toast_firmwareupdate_successful));
                    break;
                default:
                    break;

            }
        }
    };

    private void startTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (!mainApplication.isFirmwareUpdating()) {
                    LogUtil.i(TAG, "定时任务进行....");
                    InformationTwoFragment.this.handler.sendEmptyMessage(100);
                }
            }
        };
        // First run after 100 ms, then every 5000 ms.
        timer.schedule(timerTask, 100, 5000);
    }

    private TimerTask queryUpdateStatusTask;

    private void startQueryUpdateStatusTask() {
        queryUpdateStatusTask = new TimerTask() {
            @Override
            public void run() {
                LogUtil.i(TAG, "定时查询更新状态任务进行....");
                InformationTwoFragment.this.handler.sendEmptyMessage(400);
            }
        };
        // Polls the device's update status every second, starting 1 s after the end command is
        // confirmed. It is cancelled when progress reaches 100 or when message 500 or 600 fires.
        timer.schedule(queryUpdateStatusTask, 1000, 1000);
    }


    /**
     * 加载最新固件包列表
     */
    private void loadLastMatchFirmwarePackage() {
        // Stays empty when there is no device tree or no device version contains a dot.
        String keyword = "";
        if (ProtocolConstant.Device_Tree != null) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Equipment equipment : ProtocolConstant.Device_Tree) {
                if (equipment.getDeviceType() == -1) continue;
                String str = equipment.getVersion();
                // Example: a device of type 27 with version "2.1.5" contributes deviceTypeId 27
                // and keyWord "2". Devices of type -1, and versions without a dot, are skipped.
                int index = str.indexOf('.');
                if (index >= 0) {
                    Map<String, Object> map = new HashMap<>();
                    String keyword1 = str.substring(0, index);
                    map.put("deviceTypeId", equipment.getDeviceType());
                    map.put("keyWord", keyword1);
                    list.add(map);
                }
            }
            if (list.size() > 0) {
                keyword = JSON.toJSONString(list);
            }
        }
        LogUtil.d(TAG, "keyword:" + keyword);
        // The onstart and onFinish callbacks both ask for the device tree. The tree reply then
        // re-runs displayEquipmentVersion, so the rows also pick up version changes.
        requestHandle = FirmwareCloudRequest.loadLastMatchFirmwareList(93, keyword, new CloudResponse() {
            @Override
            public void onstart() {
                loadDeviceTree();//拉取终端设备树-以便更新固件版本
            }

            @Override
            public void onSuccess(int statusCode, String result) {
                // An empty body leaves the list and rows unchanged. An unsuccessful reply clears
                // the list, so every row loses its firmware and taps show the error toast.
                if (!TextUtils.isEmpty(result)) {
                    LogUtil.i(TAG, "最新固件包信息：" + result);
                    ResponseFirmwareList responseFirmwareList = JSON.parseObject(result,
                            new TypeReference<ResponseFirmwareList>() {
                            });
                    LogUtil.i(TAG, "最新固件包信息：" + responseFirmwareList);
                    if (responseFirmwareList != null) {
                        if (responseFirmwareList.isSuccess()) {
                            firmwarelist.clear();
                            if (responseFirmwareList.getFirmwarePackage() != null &&
                                    responseFirmwareList.getFirmwarePackage().getFirmwareArray() != null) {
                                firmwarelist.addAll(responseFirmwareList.getFirmwarePackage().getFirmwareArray());
                            }
                            displayEquipmentVersion();
                        } else {
                            firmwarelist.clear();
                            displayEquipmentVersion();
                        }
                    }
                }
            }

            @Override
            public void onFinish() {
                loadDeviceTree();//拉取终端设备树-以便更新固件版本

            }

            // A failed request leaves firmwarelist and the rows as they were, until the next 5 s
            // refresh.
            @Override
            public void onFailure(int statusCode, String result, Throwable error) {
            }
        });
    }

    /**
     * 获取系统设备树
     */

    private void loadDeviceTree() {
        RequestDataQueryDeviceTree queryDeviceTree = new RequestDataQueryDeviceTree();
        // The reply comes back through onReceiveDeviceResponse as a device-tree query reply.
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), queryDeviceTree.getProtocolPackage());
    }

    /**
     * 设备当前版本显示
     */
    private void displayEquipmentVersion() {
        if (ProtocolConstant.Device_Tree != null) {
            for (Equipment equipment : ProtocolConstant.Device_Tree) {
                if (equipment.getDeviceType() == -1) continue;
                Firmware firmware = null;
                // If no firmware matches, this stays null. The row then carries no firmware, and
                // onVersionClick rejects it.
                for (Firmware firmware1 : firmwarelist) {
                    if (firmware1.getDeviceType() == equipment.getDeviceType()) {
                        firmware = firmware1;
                        break;
                    }
                }
                // Reuses the existing entry for this type, so the list keeps the same objects
                // between refreshes.
                VersionInfo versionInfo = devicemap.get(equipment.getDeviceType());
                if (versionInfo == null) {
                    versionInfo = new VersionInfo();
                }
                String devicename = devicenamemap.get(equipment.getDeviceType());
                if (TextUtils.isEmpty(devicename)) {
                    devicename = getString(R.string.device_name_unknown);
                }
                versionInfo.setDevicename(devicename);
                versionInfo.setDeviceno(equipment.getDeviceId());
                versionInfo.setDevicetype(equipment.getDeviceType());
                versionInfo.setDeviceversion(equipment.getVersion());
                versionInfo.setDisplayversion(equipment.getDisplayVersion());
                versionInfo.setFirmware(firmware); //设备对应固件
                devicemap.put(equipment.getDeviceType(), versionInfo);
            }
        }
        // Rebuilt on each call in a fixed order: the app row first, then type 27 if known. Type 54
        // and type 3 are added only when the device status reports their connect flag.
        List<VersionInfo> list = new ArrayList<>();
        VersionInfo versionInfo = new VersionInfo();
        // Example: version name "1.2" with version code 12 gives "V1.2 (build 12)".
        String version = "V" + VersionUtil.getVersionName(context) + " (build " + VersionUtil.getVersionCode(context) + ")";
        versionInfo.setDeviceversion(version);
        versionInfo.setDisplayversion(version);
        versionInfo.setDevicetype(0);
        versionInfo.setDeviceno(0);
        versionInfo.setDevicename(getString(R.string.device_name_app));
        list.add(versionInfo);
        //vison
        VersionInfo visionInfo = devicemap.get((short) 27);
        if (visionInfo != null) {
            list.add(visionInfo);
        }
        //如果支持XCM
        if (mainApplication.getDeviceStatus() != null && mainApplication.getDeviceStatus().isXcm16connectstatus()) {
            VersionInfo xcmInfo=devicemap.get((short)54);
            if(xcmInfo!=null){
                list.add(xcmInfo);
            }
        }
        //如果支持储能
        if (mainApplication.getDeviceStatus() != null && mainApplication.getDeviceStatus().isCombi1connectstatus()) {
            VersionInfo inverterInfo=devicemap.get((short)3);
            if(inverterInfo!=null){
                list.add(inverterInfo);
            }
        }
        versionAdapter.setDataList(list);
    }

    private VersionInfo currUpdateFirmwareVerison;//当前请求的固件升级对象

    //检测固件是否下载
    private void checkdownloadfirmware() {
        LogUtil.d(TAG, "检测固件是否需要下载");
        showUpdateProgress();
        // Downloads are cached under external storage in <package>/firmware, using the firmware's
        // fileId as the file name.
        File firmwareDir = new File(Environment.getExternalStorageDirectory(), mainApplication.getPackageName() + "/firmware");
        File file = new File(firmwareDir, currUpdateFirmwareVerison.getFirmware().getFileId());
        // Rejects a fileId that resolves outside the firmware directory, for example one that
        // starts with "../", before anything is read or deleted.
        if (!isInsideDirectory(firmwareDir, file)) {
            LogUtil.d(TAG, "固件文件路径无效");
            //失败通知
            mainApplication.setFirmwareUpdating(false);
            updateProgressDialog.dismiss();
            ToastUtil.show(context, getString(R.string.toast_firmware_error));
            return;
        }
        boolean isdownload = false;
        // A cached file is used only when its MD5 equals the server's value. If hashing throws,
        // isdownload stays false and the file is downloaded again.
        if (file.exists()) {
            try {
                String filemd5 = EncryptUtil.getFileMD5(file.getAbsolutePath());
                LogUtil.d(TAG, "固件文件md5：" + filemd5 + "，服务器md5：" + currUpdateFirmwareVerison.getFirmware().getFileMd());
                isdownload = currUpdateFirmwareVerison.getFirmware().getFileMd().equals(filemd5);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (isdownload) { // 不需要下载
                checkFirmwareFile(file);
            } else {
                file.delete();//删除文件
                downloadFirmwareFile(file);//下载固件
            }
        } else {//文件不存在-创建
            File fileparent = file.getParentFile();
            if (!fileparent.exists()) {
                LogUtil.d(TAG, "父文件夹不存在");
                file.mkdirs();
            }
            if (file.exists()) {
                LogUtil.d(TAG, "删除目标文件");
                file.delete();
            }
            downloadFirmwareFile(file);//下载固件
        }
    }

    private boolean isInsideDirectory(File dir, File file) {
        try {
            // Appending the separator stops a sibling directory such as "firmware2" from passing
            // as inside "firmware". The directory itself also fails the test.
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    //固件下载
    private void downloadFirmwareFile(File file) {
        LogUtil.d(TAG, "固件下载");
        // Reuses the dialog that showUpdateProgress created, and switches it to download progress.
        updateProgressDialog.setMaxLength(100);
        updateProgressDialog.setProgress(0);
        updateProgressDialog.setProgressTitle(getString(R.string.hint_firmware_download));
        FirmwareCloudRequest.downloadFirmware(currUpdateFirmwareVerison.getFirmware().getFileId(), file, new CloudDownloadResponse() {
            @Override
            public void onstart() {
                LogUtil.i(TAG, "下载开始");
            }

            @Override
            public void onProgress(long totalsize, long downsize) {
                LogUtil.i(TAG, "下载进度 totalsize:" + totalsize + ",downsize:" + downsize);
                // Example: 512 of 2048 bytes downloaded gives 25.
                updateProgressDialog.setProgress((int) ((downsize * 1.0 / totalsize) * 100));
            }

            @Override
            public void onSuccess(int statusCode, File file) {
                LogUtil.i(TAG, "下载成功:" + file.getAbsolutePath());
                // The downloaded file goes through the same verification as a cached file that
                // passed its MD5 check.
                checkFirmwareFile(file);
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                LogUtil.i(TAG, "下载失败:" + error.getMessage());
                //失败通知
                mainApplication.setFirmwareUpdating(false);
                updateProgressDialog.dismiss();
                ToastUtil.show(context, getString(R.string.toast_firmwaredownload_failed));
            }

            @Override
            public void onFinish() {

            }
        });
    }

    private FirmwareUpdateProgressDialog updateProgressDialog;//升级进度框

    private FirmwareData currFirmwareData;

    private byte[] updatebytes;

    //固件包检测
    private void checkFirmwareFile(File file) {
        // Expands the LZW file, checks the trailing digest and the record layout, and keeps the
        // data records for the transfer. Each failure clears the updating flag and closes the
        // dialog.
        LogUtil.d(TAG, "固件包检测");
        updateProgressDialog.setMaxLength(100);
        updateProgressDialog.setProgress(100);
        updateProgressDialog.setProgressTitle(getString(R.string.hint_firmware_check));
        //文件解压
        //创建解压文件
        String path = mainApplication.getPackageName() + "/firmware/expandfirmware.out";
        // Uses a fixed file name, so each run overwrites the previous expansion.
        File expandFile = new File(Environment.getExternalStorageDirectory(), path);
        File fileparent = expandFile.getParentFile();
        if (!fileparent.exists()) {
            LogUtil.d(TAG, "文件夹不存在");
            expandFile.mkdirs();
        }
        if (expandFile.exists()) {
            LogUtil.d(TAG, "删除解压文件");
            // Deletes the old output so that the exists check after expansion reflects only this
            // run.
            expandFile.delete();
        }
        boolean isExpandSuccess = false;
        FileLZW fileLZW = new FileLZW();
        try {
            isExpandSuccess = fileLZW.expand(file.getAbsolutePath(), expandFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        LogUtil.d(TAG, "文件解压:" + isExpandSuccess);
        if (!isExpandSuccess) { //解压失败
            LogUtil.d(TAG, "解压文件失败");
            //失败通知
            mainApplication.setFirmwareUpdating(false);
            updateProgressDialog.dismiss();
            ToastUtil.show(context, getString(R.string.toast_firmware_fileerror));
            return;
        }
        if (!expandFile.exists()) { //解压文件不存在
            LogUtil.d(TAG, "解压文件不存在");
            //失败通知
            mainApplication.setFirmwareUpdating(false);
            updateProgressDialog.dismiss();
            ToastUtil.show(context, getString(R.string.toast_firmware_fileerror));
            return;
        }

        // Guards the int cast below. Longer files would not fit in one array.
        if (expandFile.length() > Integer.MAX_VALUE) {
            LogUtil.d(TAG, "解压文件太大");
            //失败通知
            mainApplication.setFirmwareUpdating(false);
            updateProgressDialog.dismiss();
            ToastUtil.show(context, getString(R.string.toast_firmware_fileerror));
            return;
        }
        int updatetotallen = (int) expandFile.length();
        LogUtil.d(TAG, "总字节数:" + updatetotallen);
        // This local array shadows the field. The field later receives only the record section.
        byte[] updatebytes = new byte[updatetotallen];
        boolean isreadsuccess = false;
        try {
            BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(expandFile));
            int readcount = 0;
            int readtotalcount = 0;
            // Loops because a single read may return fewer bytes than requested. It stops once the
            // array is full or the stream ends.
            while (readcount != -1) {
                readcount = bufferedInputStream.read(updatebytes, readtotalcount, updatetotallen - readtotalcount);
                LogUtil.d(TAG, "读取字节数:" + readcount);
                if (readcount > 0) {
                    readtotalcount += readcount;
                }
                if (readtotalcount == updatetotallen) {
                    break;
                }
            }
            bufferedInputStream.close();
            isreadsuccess = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!isreadsuccess) {
            LogUtil.d(TAG, "解压文件读取失败");
            //失败通知
            mainApplication.setFirmwareUpdating(false);
            updateProgressDialog.dismiss();
            ToastUtil.show(context, getString(R.string.toast_firmware_fileerror));
            return;
        }

        //拆分固件
        int firmwarelen = updatebytes.length - 32;
        // The last 32 bytes hold an ASCII digest of all the bytes before them. It is compared as a
        // string with the MD5 that EncryptUtil computes.
        String filemd5 = new String(updatebytes, firmwarelen, 32, StandardCharsets.US_ASCII);
        byte[] firmwale = new byte[firmwarelen];
        System.arraycopy(updatebytes, 0, firmwale, 0, firmwarelen);
        String firmwaremd5 = null;
        try {
            firmwaremd5 = EncryptUtil.getDataMD5(firmwale);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(firmwaremd5)) {
            LogUtil.d(TAG, "解压文件md5值为空");
            //失败通知
            mainApplication.setFirmwareUpdating(false);
            updateProgressDialog.dismiss();
            ToastUtil.show(context, getString(R.string.toast_firmware_fileerror));
            return;
        }
        if (!filemd5.equals(firmwaremd5)) { //md5不相等
            LogUtil.d(TAG, "解压文件md5校验失败");
            //失败通知
            mainApplication.setFirmwareUpdating(false);
            updateProgressDialog.dismiss();
            ToastUtil.show(context, getString(R.string.toast_firmware_fileerror));
            return;
        }

        //进行封装
        currFirmwareData = new FirmwareData();
        currFirmwareData.parseFirmware(updatebytes); //进行解析
        // The file must hold a 256-byte header, then packCount records of 520 bytes, then the
        // 32-byte digest. Example: packCount 10 gives 10*520+256+32 = 5488 bytes.
        int packnum = currFirmwareData.getPackCount() * 520 + 256 + 32;
        LogUtil.d(TAG, "计算文件字节数:" + packnum);
        if (updatetotallen != packnum) {
            LogUtil.d(TAG, "解压文件长度不一致");
            //失败通知
            mainApplication.setFirmwareUpdating(false);
            updateProgressDialog.dismiss();
            ToastUtil.show(context, getString(R.string.toast_firmware_fileerror));
            return;
        }
        // Sends a failed-update end first. Message 300 then starts the new transfer 1 s later.
        sendStartFailedEndUpdateCommand();//发送失败更新结束
        //发送开始桢
        int updatelen = updatetotallen - 32 - 256;
        // Keeps only the records. Example: 5488-32-256 = 5200 bytes, so record n starts at n*520.
        this.updatebytes = new byte[updatelen];
        System.arraycopy(updatebytes, 256, this.updatebytes, 0, updatelen);
        handler.sendEmptyMessageDelayed(300, 1000);
        updateProgressDialog.setMaxLength(100);
        updateProgressDialog.setProgress(0);
        updateProgressDialog.setProgressTitle(getString(R.string.hint_firmware_transfer));
    }

    /**
     * Advances only on a success reply to a data packet. The end-command handler compares it with
     * the pack count.
     */
    private int currpackagenum;//当前发送包号，每成功一个+1

    private void startUpdating() {
        LogUtil.d(TAG, "开始进行更新");
        // Resetting both counters here makes every transfer start from packet 0 with a fresh retry
        // budget.
        currpackagenum = 0;
        commandtimerouttimes = 0;
        sendStartUpdateCommand();//发送开始命令
    }

    private void sendStartUpdateCommand() {
        LogUtil.d(TAG, "发送开始命令");
        RequestFirmwareUpdateStartEnd start = RequestFirmwareUpdateStartEnd.initStartWithPackageNum(currFirmwareData.getPackCount(), currUpdateFirmwareVerison.getFirmware().getFileId());
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), start.getProtocolPackage());
        // Arms a 3 s timeout. The start reply removes it before it fires.
        handler.sendEmptyMessageDelayed(10001, 3000);
    }

    /**
     * Arms no timeout. Its reply is only logged.
     */
    private void sendStartFailedEndUpdateCommand() {
        LogUtil.d(TAG, "失败更新-发送结束命令");
        RequestFirmwareUpdateStartEnd start = RequestFirmwareUpdateStartEnd.initFailedEndWithPackageNum(currFirmwareData.getPackCount(), currUpdateFirmwareVerison.getFirmware().getFileId());
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), start.getProtocolPackage());
    }

    private void sendEndUpdateCommand() {
        LogUtil.d(TAG, "发送结束命令");
        RequestFirmwareUpdateStartEnd end = RequestFirmwareUpdateStartEnd.initEndWithPackageNum(currFirmwareData.getPackCount(), currUpdateFirmwareVerison.getFirmware().getFileId());
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), end.getProtocolPackage());
        // Arms a 3 s timeout. The end reply removes it before it fires.
        handler.sendEmptyMessageDelayed(10003, 3000);
    }

    /**
     * 查询固件更新状态
     */

    private void querySystemUpdateStatus() {
        RequestDataQuerySystemUpdateStatus requestDataQuerySystemUpdateStatus = new RequestDataQuerySystemUpdateStatus();
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestDataQuerySystemUpdateStatus.getProtocolPackage());
    }

    private void sendDataUpdateCommand() {
        LogUtil.d(TAG, "固件数据发送 总数:" + currFirmwareData.getPackCount() + ",当前：" + currpackagenum);
        //计算进度
        updateProgressDialog.setProgress((int) ((currpackagenum * 1.0 / currFirmwareData.getPackCount()) * 100));
        //获取数据包
        byte[] updatebytes_1 = new byte[520];
        // Copies the 520-byte record for the current packet out of the record section.
        System.arraycopy(this.updatebytes, currpackagenum * 520, updatebytes_1, 0, 520);
        //获取包内数据长度
        short package_len = ByteUtil.byte2short(new byte[]{updatebytes_1[517], updatebytes_1[516]});
        byte[] updatepackage = new byte[package_len];
        System.arraycopy(updatebytes_1, 0, updatepackage, 0, package_len);
        //发送数据
        RequestFirmwareUpdateSendData requestDataFirmwareUpdateSendData = new RequestFirmwareUpdateSendData();
        requestDataFirmwareUpdateSendData.setSn(currpackagenum);
        requestDataFirmwareUpdateSendData.setData(updatepackage);
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestDataFirmwareUpdateSendData.getProtocolPackage());
        // The first packet gets 15 s before its timeout, and later packets get 3 s.
        if (currpackagenum == 0) {
            handler.sendEmptyMessageDelayed(10002, 15 * 1000);//首包超时时间更长
        } else {
            handler.sendEmptyMessageDelayed(10002, 3 * 1000);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveDeviceResponse(ResponsePackage responsePackage) {
        LogUtil.d(TAG, "收到响应:" + responsePackage.getOperationType());
        // Sends each reply to a handler by its command type. Other command types are ignored.
        switch (responsePackage.getCommendType()) {
            case COMMAND_QUERY_RESPONSE_TYPE://查询的回包
                queryDeviceResponse(responsePackage);
                break;
            case COMMAND_UPDATE_RESPONSE_TYPE: //固件更新回包
                updateDeviceResponse(responsePackage);
                break;
            case COMMAND_STARTEND_UPDATE_RESPONSE_TYPE:
                startendDeviceResponse(responsePackage);
                break;
            default:
                break;
        }
    }

    private void queryDeviceResponse(ResponsePackage responsePackage) {
        switch (responsePackage.getOperationType()) {
            case Operation_Query_SystemUpdateStatus_Type: //更新设备状态查询回包
                showDeviceUpdateStatus(responsePackage);
                break;
            case Operation_Query_DeviceTree_Type: //查询设备树
                // A device-tree reply refreshes the rows, which completes the loadDeviceTree call
                // made by the refresh.
                displayEquipmentVersion();
                break;
            default:
                break;
        }
    }

    private void startendDeviceResponse(ResponsePackage responsePackage) {
        switch (responsePackage.getOperationType()) {
            case Operation_Update_StartUp_Send_Type: //开始更新
                // Removes the start timeout, so a late reply can't also lead to a resend.
                if (handler.hasMessages(10001)) {
                    handler.removeMessages(10001);
                }
                if (responsePackage.getResponseStatus() == 0) {
                    LogUtil.d(TAG, "开始指令响应成功");
                    // -1 never equals a packet number, so the first timeout or error on packet 0
                    // begins a new count.
                    timeroutpackagenum = -1;
                    timerouttimes = 0;
                    failedpackagenum = -1;
                    failedtimes = 0;
                    sendDataUpdateCommand(); //发送数据
                } else {
                    LogUtil.d(TAG, "开始指令响应失败");
                    //失败通知
                    updateProgressDialog.dismiss();
                    mainApplication.setFirmwareUpdating(false);
                    ToastUtil.show(context, getString(R.string.toast_firmwareupdate_failed));
                    sendStartFailedEndUpdateCommand();//由于启动失败，发送结束
                }
                break;
            case Operation_Update_End_Send_Type: //结束更新
                if (handler.hasMessages(10003)) {
                    handler.removeMessages(10003);
                }
                if (responsePackage.getResponseStatus() == 0) {
                    LogUtil.d(TAG, "结束指令响应成功");
                    // The end command is also sent after retries run out. In that case the count
                    // is short, and the update is reported as failed.
                    if (currpackagenum >= currFirmwareData.getPackCount()) {//发送完毕
                        startQueryUpdateStatusTask();
                        updateProgressDialog.setMaxLength(100);
                        updateProgressDialog.setProgress(0);
                        updateProgressDialog.setProgressTitle(getString(R.string.hint_firmware_update));
                        currupdateprogress = 0;
                        // If no matching in-progress status arrives within 10 s, message 500 fails
                        // the update.
                        handler.sendEmptyMessageDelayed(500, 10000);
                    } else {
                        //失败通知
                        updateProgressDialog.dismiss();
                        mainApplication.setFirmwareUpdating(false);
                        ToastUtil.show(context, getString(R.string.toast_firmwareupdate_failed));
                    }
                } else {
                    LogUtil.d(TAG, "结束指令响应失败");
                    //失败通知
                    updateProgressDialog.dismiss();
                    mainApplication.setFirmwareUpdating(false);
                    ToastUtil.show(context, getString(R.string.toast_firmwareupdate_failed));
                }
                break;
            case Operation_Update_FailedEnd_Send_Type: //失败更新的结束通知
                // The reply to a failed-update end is only logged. It changes no state.
                if (responsePackage.getResponseStatus() == 0) {
                    LogUtil.d(TAG, "失败更新-结束指令响应成功");
                } else {
                    LogUtil.d(TAG, "失败更新-结束指令响应失败");
                }
                break;
            default:
                break;
        }
    }

    private void updateDeviceResponse(ResponsePackage responsePackage) {
        if (responsePackage.getOperationType() == UserOperationTypeEnum.Operation_Update_Data_Send_Type) {
            // A reply to the current packet cancels its timeout before the next packet is sent or
            // the packet is resent.
            if (handler.hasMessages(10002)) {
                handler.removeMessages(10002);
            }
            if (responsePackage.getResponseStatus() == 0) {
                LogUtil.d(TAG, "固件数据发送成功:" + currpackagenum);
                currpackagenum++;
                if (currpackagenum >= currFirmwareData.getPackCount()) { //发送完毕
                    LogUtil.d(TAG, "固件数据发送完毕");
                    updateProgressDialog.setProgress(100);
                    commandtimerouttimes = 0;
                    sendEndUpdateCommand();//发送结束
                } else {
                    sendDataUpdateCommand(); //发送数据
                }
            } else {
                LogUtil.d(TAG, "固件数据发送失败:" + currpackagenum);
                // Example: the first error reply for packet 7 sets the count to 1. Counts up to 5
                // resend the packet, and the sixth error sends the end command.
                if (failedpackagenum != currpackagenum) {
                    failedpackagenum = currpackagenum;
                    failedtimes = 1;
                } else {
                    failedtimes++;
                }
                if (failedtimes <= 5) {
                    sendDataUpdateCommand(); //重新发送数据
                } else { //失败次数过多,发送结束
                    commandtimerouttimes = 0;
                    sendEndUpdateCommand();
                }
            }
        }
    }

    /**
     * Last progress value the device reported. Message 600 fires if it stays the same for 60 s.
     */
    private int currupdateprogress;//当前更新进度

    private void showDeviceUpdateStatus(ResponsePackage responsePackage) {
        ResponseSystemUpdateStatus responseSystemUpdateStatus = new ResponseSystemUpdateStatus();
        responseSystemUpdateStatus.parseResponsePackage(responsePackage);
        LogUtil.d(TAG, "设备更新状态:deviceType:" + responseSystemUpdateStatus.getDeviceType() + ",deviceId:" + responseSystemUpdateStatus.getDeviceId() +
                ",status:" + responseSystemUpdateStatus.getStatus() + ",progress:" + responseSystemUpdateStatus.getProgress());
        //获取进度
        if (mainApplication.isFirmwareUpdating() && responseSystemUpdateStatus.getDeviceType() == currUpdateFirmwareVerison.getDevicetype()) {
            if (responseSystemUpdateStatus.getStatus() == 2) {
                // Message 500 is pending only until the first status-2 reply, which swaps the 10 s
                // watchdog for the 60 s one.
                if (handler.hasMessages(500)) {
                    handler.removeMessages(500);
                    handler.sendEmptyMessageDelayed(600, 60 * 1000);
                }
                updateProgressDialog.setProgress(responseSystemUpdateStatus.getProgress());
                // An unchanged value leaves the 60 s timer running. A changed value restarts it.
                if (currupdateprogress == responseSystemUpdateStatus.getProgress()) {
                    LogUtil.d(TAG, "更新进度状态，对比上一次==没有变化");
                } else {
                    LogUtil.d(TAG, "更新进度状态，对比上一次==有变化");
                    if (handler.hasMessages(600)) {
                        handler.removeMessages(600);
                    }
                    handler.sendEmptyMessageDelayed(600, 60 * 1000);
                }
                currupdateprogress = responseSystemUpdateStatus.getProgress();
                // Stops polling and shows success 5 s later through message 700.
                if (responseSystemUpdateStatus.getProgress() >= 100) {//更新完成
                    if (handler.hasMessages(600)) {
                        handler.removeMessages(600);
                    }
                    queryUpdateStatusTask.cancel();
                    handler.sendEmptyMessageDelayed(700, 5000);
                }
            }
        }
    }

    private void showUpdateProgress() {
        // A new dialog is created for each update. Later steps update it through this field.
        updateProgressDialog = new FirmwareUpdateProgressDialog(getActivity());
        updateProgressDialog.setProgressTitle(getString(R.string.hint_firmware_download));
        updateProgressDialog.setProgressDevice(currUpdateFirmwareVerison.getDevicename());
        updateProgressDialog.setMaxLength(100);
        updateProgressDialog.setProgress(0);
        updateProgressDialog.show();
    }

    /**
     * The last five tap times are kept in mHits, oldest first.
     */
    private static final int COUNTS = 5;//点击次数
    private static final long DURATION = 2 * 1000;//规定有效时间
    private long[] mHits;

    @Override
    public void onClick(View v) {
        if (mHits == null) {
            mHits = new long[COUNTS];
        }
        //将mHits的从第二个位置到最后一个位置之前的值包括自己，拷贝到mhits的从第一个位置到倒数第一个位置。
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        //获得当前系统已经启动到现在的时间
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
        // Example: if the taps come at 0, 400, 800, 1200 and 1600 ms, the oldest is within 2000 ms
        // of now, so the advanced update screen opens.
        if (mHits[0] >= (SystemClock.uptimeMillis() - DURATION)) {
            LogUtil.d(TAG, "您已在[" + DURATION + "]ms内连续点击【" + mHits.length + "】次了！！！");
            // Cleared so that opening the screen again needs five new taps.
            mHits = null;
            Intent intent = new Intent(context, AdvanceFirmwareUpdateActivity.class);
            startActivity(intent);
        }

    }
}
