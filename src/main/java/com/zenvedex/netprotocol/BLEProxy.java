/*
 * Drives a Bluetooth LE link to a device and carries a framed request/response protocol over it,
 * using a lazily created singleton. After setBleService supplies the bound BleService, setup moves
 * through BleCallBack events and delayed Handler messages: service discovery enables
 * notifications, and a successful descriptor write reads the send interval and starts the
 * heartbeat. A connect command, key capture and login follow, and the connect command and the
 * login each arm a timeout that disconnects. Outgoing packages are recorded in sendMap by sequence
 * string and written in size-limited chunks on one worker thread. Incoming notifications are
 * reassembled, verified, paired with their request, dispatched by command type and posted on
 * EventBus, while status, key bytes, protocol version and packet limits live in ProtocolConstant's
 * static fields.
 */
package com.zenvedex.netprotocol;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.ixreno.api.DataUtil;
import com.ixreno.ble.BleCallBack;
import com.ixreno.ble.BleService;
import com.ixreno.ble.constants.BleUUIDS;
import com.ixreno.ble.util.GattUtil;
import com.zenvedex.db.DeviceDAO;
import com.zenvedex.model.ConnectEvent;
import com.zenvedex.model.ConnectedDeviceInfo;
import com.zenvedex.netprotocol.request.RequestConnect;
import com.zenvedex.netprotocol.request.RequestHeart;
import com.zenvedex.netprotocol.request.RequestResetFactory;
import com.zenvedex.netprotocol.request.control.RequestControlLogin;
import com.zenvedex.netprotocol.response.ResponseDeviceTree;
import com.zenvedex.netprotocol.response.ResponsePackage;
import com.zenvedex.utils.ByteUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public class BLEProxy {
	private static final String TAG = "BLEProxy";
	private static BLEProxy mInstance;
	/**
	 * Stays null until setBleService runs. Every helper below checks it and returns false or does
	 * nothing while it is null.
	 */
	private BleService mBleService;
	/**
	 * Passed to every BleService send call and to setDecode. When true, sendDeviceData also
	 * shrinks each chunk by 3 bytes.
	 */
	private boolean mEncrypt = false;
	/**
	 * Chooses how onCharacteristicRead parses the next read of CHARACTERS[3]: 101 parses the send
	 * interval and 102 parses the receive-encryption flag. It is set just before the matching
	 * write and read are queued.
	 */
	private int requestReadPoint=0;
	/**
	 * Holds requests that are still waiting for a reply, keyed by sequence string. sendDeviceData
	 * writes it on the executor thread. The notification callback removes the entry when the reply
	 * arrives, and the timeout handler removes it when the reply is late.
	 */
	private Map<String,ProtocolPackage> sendMap=new ConcurrentHashMap<String, ProtocolPackage>();
    /**
     * Holds at most one heartbeat task per device address, so calling startHeartPackageTimerTask
     * again does not schedule a duplicate.
     */
    private Map<String,HeartPackageTask> taskMap=new HashMap<>();
    /**
     * Collects notification fragments until ReceiveDataVerify reports that a frame is finished.
     * The buffer is cleared on connect, after each finished frame and on a bad start.
     */
    private List<Byte> bufflist=new ArrayList<Byte>();
    private Context context;
    /**
     * A single worker thread, so packages go out one at a time in the order they were submitted,
     * and the chunks of two packages never interleave.
     */
    private ExecutorService executorService= Executors.newSingleThreadExecutor();

	public static BLEProxy getInstance(){
		if(mInstance==null){
			mInstance=new BLEProxy();
		}
		return mInstance;
	}
    /**
     * Time in milliseconds of the last successful characteristic write, set in
     * onCharacteristicWrite. The heartbeat reads it to skip pings while other traffic is flowing.
     */
    private long lastSendTime=0;
    /**
     * One Timer thread runs the heartbeat tasks for every address.
     */
    private Timer timer=new Timer();
    /**
     * Must be called before any other method. It casts the binder to BleService.LocalBinder,
     * registers mBleCallBack, sets a 15 000 ms connect timeout and turns encryption off on both
     * this proxy and the service.
     */
    public void setBleService(Context con,IBinder bleservice) {
        context=con;
        BleService.LocalBinder binder = (BleService.LocalBinder) bleservice;
        mBleService = binder.getService(mBleCallBack);
        mBleService.setConnectTimeout(15 * 1000);
        mBleService.initialize();
        setEncrypt(false);
    }


    /**
     * 连接指定地址的设备
     */
    public boolean connect(String address) {
        // Resets the shared status and any partial frame first, so leftover bytes from an earlier
        // link cannot be joined to the new one.
        ProtocolConstant.Device_Status=DeviceStatusEnum.Device_Not_Connect;
        bufflist.clear();
        // An existing link to the same address is dropped. The 200 ms sleep then gives the stack
        // time before the new connect attempt, and it blocks the calling thread.
        if (isConnected(address)) {
            disconnect(address);
        }
        try {Thread.sleep(200);
		} catch (InterruptedException e) {e.printStackTrace();}
        if (mBleService != null) {
            // A true result only means the attempt started. Success or failure arrives later
            // through mBleCallBack.
            return mBleService.connect(address, false);
        }
        return false;
    }

    public void disconnect(String address) {
        if (mBleService != null) {
            mBleService.disconnect(address);
        }
    }

    /**
     * Returns false when the service is not bound yet or the address is null; otherwise it checks
     * for BluetoothProfile.STATE_CONNECTED.
     */
    public boolean isConnected(String address) {
        if (mBleService == null
                || address == null) {
            return false;
        }
        int state=mBleService.getConnectionState(address);
        return state == BluetoothProfile.STATE_CONNECTED;
    }

    private void setEncrypt(boolean b) {
        mEncrypt = b;
        if (mBleService != null) {
            mBleService.setDecode(b);
        }
    }

    /**
     * 向address通道打开中断
     */
    private boolean enableNotification(String address) {
        // The default target is the primary service with CHARACTERS[1]. A successful subscription
        // is reported through onDescriptorWrite.
        return enableNotification(address, BleUUIDS.PRIMARY_SERVICE, BleUUIDS.CHARACTERS[1]);
    }

    private boolean enableNotification(String address, UUID serviceUUID, UUID characterUUID) {
        if (mBleService == null) {
            return false;
        }
        BluetoothGatt gatt = mBleService.getBluetoothGatt(address);
        BluetoothGattCharacteristic characteristic = GattUtil
                .getGattCharacteristic(gatt, serviceUUID, characterUUID);
        // Logs the gatt and characteristic even when they are null, which helps show whether
        // service discovery found the characteristic.
        Log.e("BLEProxy", "gatt=" + gatt + ", characteristic=" + characteristic);
        return enableNotification(gatt, characteristic);
    }

    private boolean enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Returns false when the service is missing; otherwise it returns whatever
        // setCharacteristicNotification returns.
        return mBleService != null && mBleService.setCharacteristicNotification(gatt, characteristic, true);
    }

    /**
     * Starts an asynchronous read. The value arrives in onCharacteristicRead, and this method only
     * reports whether the read was issued.
     */
    private boolean readCharacteristic(String address, UUID serviceUUID, UUID characterUUID) {
        if (mBleService != null) {
            BluetoothGatt gatt = mBleService.getBluetoothGatt(address);
            BluetoothGattCharacteristic characteristic = GattUtil
                    .getGattCharacteristic(gatt, serviceUUID, characterUUID);
            return mBleService.read(gatt, characteristic);
        }
        return false;
    }

    /**
     * 向address通道发送数据
     */
    private boolean send(String address, byte[] data) {
        // Protocol data is written to CHARACTERS[0] of the primary service. sendDeviceData calls
        // this once per chunk.
        return send(address, BleUUIDS.PRIMARY_SERVICE, BleUUIDS.CHARACTERS[0], data);
    }

    private boolean send(String address, UUID serviceUUID, UUID characterUUID, byte[] data) {
        if (mBleService != null) {
            BluetoothGatt gatt = mBleService.getBluetoothGatt(address);
            BluetoothGattCharacteristic characteristic = GattUtil
                    .getGattCharacteristic(gatt, serviceUUID, characterUUID);
            return mBleService.send(gatt, characteristic, data, mEncrypt);
        }
        return false;
    }

    /**
     * Unlike send, this goes through BleService.queueSend, so the command write can be queued
     * ahead of the read issued right after it.
     */
    private boolean queueSend(String address, UUID serviceUUID, UUID characterUUID,byte[] data){
        if (mBleService != null) {
            BluetoothGatt gatt = mBleService.getBluetoothGatt(address);
            BluetoothGattCharacteristic characteristic = GattUtil
                    .getGattCharacteristic(gatt, serviceUUID, characterUUID);
            return mBleService.queueSend(gatt, characteristic, data, mEncrypt);
        }
        return false;
    }

    private boolean requestMtu(String address, int size) {
        // MTU negotiation is only tried on Lollipop and later. The granted size arrives in
        // onMtuChanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mBleService != null) {
            if (mBleService.requestMtu(address, size)) {
                return true;
            }
        }
        return false;
    }

    private boolean requestSendPackInterval(String address){
        // Set before issuing the write and read, so the value is already in place when
        // onCharacteristicRead fires. The command byte goes to CHARACTERS[4] and the answer is
        // read back from CHARACTERS[3].
        requestReadPoint=101;
        boolean writeresult=queueSend(address, BleUUIDS.PRIMARY_SERVICE,BleUUIDS.CHARACTERS[4],new byte[]{0x27});
        boolean readresult=readCharacteristic(address, BleUUIDS.PRIMARY_SERVICE, BleUUIDS.CHARACTERS[3]);
        return writeresult&&readresult;
    }

    //查询接收通道是否加密
    private boolean requestReceiveChannelEncrypt(String address){
        // Same write-then-read pattern as requestSendPackInterval, but with code 102, so
        // onCharacteristicRead takes the flag branch.
        requestReadPoint=102;
        boolean writeresult=queueSend(address, BleUUIDS.PRIMARY_SERVICE,BleUUIDS.CHARACTERS[4],new byte[]{0x40});
        boolean readresult=readCharacteristic(address, BleUUIDS.PRIMARY_SERVICE,BleUUIDS.CHARACTERS[3]);
        return writeresult&&readresult;
    }

    //重置工厂设置  地址进行重置
    private void sendResetFactory(String address){
        RequestResetFactory request=new RequestResetFactory();
        final ProtocolPackage reslutpack=request.getProtocolPackage();
        sendDeviceData(address,reslutpack);
    }

    //发送连接指令
    private void sendConnectCommand(String address){
        RequestConnect request=new RequestConnect();
        final ProtocolPackage reslutpack=request.getProtocolPackage();
        // The package is queued on the executor, and the timeout is armed right away on the
        // handler.
        sendDeviceData(address, reslutpack);
        // Message 100 fires after 2000 ms unless a successful connect response removes it first.
        // It carries the sequence so the stale sendMap entry can be dropped.
        Message message=handler.obtainMessage();
        message.what=100;
        Bundle bundle=new Bundle();
        bundle.putString("connectsequent",reslutpack.getSequenceString());
        bundle.putString("address",address);
        message.setData(bundle);
        handler.sendMessageDelayed(message,2000);
    }

    private void sendDefaultLogin(String address){
        String username=null;
        String userpwd=null;

        // Stored credentials for this address are used only when both the username and the
        // password are non-empty; otherwise the no-argument login request is sent.
        ConnectedDeviceInfo info=DeviceDAO.getDevice(context,address);
        if(info!=null){
            username=info.getUsername();
            userpwd=info.getUserpwd();
        }
        NPLog.d(TAG,"发送默认登陆指令:username="+username);
        RequestControlLogin request=null;
        if(!TextUtils.isEmpty(username)&&!TextUtils.isEmpty(userpwd)){
            request=new RequestControlLogin(username,userpwd);
        }else {
            request=new RequestControlLogin();
        }
        final ProtocolPackage reslutpack=request.getProtocolPackage();
        sendDeviceData(address,reslutpack);
        // Message 200 is the login timeout. controlDeviceResponse cancels it when any login reply
        // arrives; otherwise it disconnects after 1500 ms.
        Message message=handler.obtainMessage();
        message.what=200;
        Bundle bundle=new Bundle();
        bundle.putString("loginsequent",reslutpack.getSequenceString());
        bundle.putString("address",address);
        message.setData(bundle);
        handler.sendMessageDelayed(message,1500);
    }

    /**
     * Sends the no-argument login without arming a timeout. The reply still goes through
     * controlDeviceResponse.
     */
    public void sendEmptyAccoutLogin(String address){
        RequestControlLogin request=new RequestControlLogin();
        final ProtocolPackage reslutpack=request.getProtocolPackage();
        sendDeviceData(address,reslutpack);
    }

    private void startHeartPackageTimerTask(String address){
        HeartPackageTask task=taskMap.get(address);
        if(task==null){
            task=new HeartPackageTask(address);
            // First tick after 500 ms, then one tick every 1000 ms.
            timer.schedule(task,500,1000);
            taskMap.put(address,task);
        }
    }

    private void stopHeartPackageTimerTask(String address){
        // Removing the task before cancelling it means a later startHeartPackageTimerTask for the
        // same address creates a fresh task.
        HeartPackageTask task=taskMap.remove(address);
        if(task!=null){
            task.cancel();
        }
    }

    /**
     * Runs on the Timer thread once per second for one address. heartCount only counts ticks for
     * logging.
     */
    private class HeartPackageTask extends TimerTask{
        private long heartCount=0;
        private String address;
        HeartPackageTask(String taskAddress){
            address=taskAddress;
        }

        @Override
        public void run() {
            heartCount++;
            NPLog.i(TAG,"心跳包:"+heartCount);
            long current=System.currentTimeMillis();
            // A ping is sent only when more than 10 000 ms have passed since the last successful
            // write. For example, with lastSendTime at 5 000 and ticks at 14 000 and 15 500, only
            // the 15 500 tick sends.
            if(current-lastSendTime>10000){
                NPLog.i(TAG,"发送心跳包......");
                RequestHeart requestHeart=new RequestHeart();
                sendDeviceData(address,requestHeart.getProtocolPackage());
            }
        }
    }

    /**
     * Runs the delayed steps of setup and the two reply timeouts. Each message carries the device
     * address in its Bundle. The no-argument Handler constructor binds to the Looper of the thread
     * that creates this instance.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            NPLog.i(TAG,"handler "+msg.what);
            switch (msg.what){
                case 10000:
                    Bundle databundle1=msg.getData();
                    String address=databundle1.getString("address");
                    // 10000: enable notifications, 300 ms after services were discovered.
                    enableNotification(address);
                    break;
                case 10001:
                    Bundle databundle2=msg.getData();
                    String address2=databundle2.getString("address");
                    // 10001: after subscribing, read the send interval, start the heartbeat and
                    // schedule the connect command 600 ms later with the same Bundle.
                    requestSendPackInterval(address2);
                    startHeartPackageTimerTask(address2);
                    Message reMsg=handler.obtainMessage();
                    reMsg.what=10002;
                    reMsg.setData(databundle2);
                    handler.sendMessageDelayed(reMsg,600);
                    break;
                case 10002:
                    Bundle databundle3=msg.getData();
                    String address3=databundle3.getString("address");
                    sendConnectCommand(address3);
                    break;
                // 100: no connect reply within 2000 ms. The pending request is dropped,
                // ConnectEvent(4) is posted and the link is closed.
                case 100:
                    NPLog.d(TAG,"发送连接命令响应超时");
                    Bundle databundle=msg.getData();
                    String address0=databundle.getString("address");
                    String connectsequent=databundle.getString("connectsequent");
                    sendMap.remove(connectsequent);
                    EventBus.getDefault().post(new ConnectEvent(4));
                    disconnect(address0);
                    break;
                case 200:
                    //发送默认登陆指令响应超时
                    NPLog.d(TAG,"发送默认登陆响应超时");
                    Bundle loginBundle=msg.getData();
                    String loginAddress=loginBundle.getString("address");
                    String loginsequent=loginBundle.getString("loginsequent");
                    // The pending login is dropped from sendMap so a late reply finds no request,
                    // then ConnectEvent(5) is posted and the link is closed.
                    sendMap.remove(loginsequent);
                    EventBus.getDefault().post(new ConnectEvent(5));
                    disconnect(loginAddress);
                    break;
            }
        }
    };

    /**
     * Receives the link, GATT and data events for every address from the BleService. Each event
     * either updates ProtocolConstant.Device_Status, advances setup or posts a ConnectEvent on
     * failure.
     */
    private final BleCallBack mBleCallBack = new BleCallBack() {
        @Override
        public void onConnected(String address) {
            NPLog.i(TAG, "BleCallBack onConnected() - " + address);
            ProtocolConstant.Device_Status=DeviceStatusEnum.Device_Ble_Connect;
        }

        @Override
        public void onConnectTimeout(String address) {
            NPLog.e(TAG, "BleCallBack onConnectTimeout() - " + address);
            // A timeout resets the status, closes the link and posts ConnectEvent(1).
            ProtocolConstant.Device_Status=DeviceStatusEnum.Device_Not_Connect;
            disconnect(address);
            EventBus.getDefault()
                    .post(new ConnectEvent(1));
        }

        @Override
        public void onConnectionError(String address, int error, int newState) {
            NPLog.e(TAG, "BleCallBack onConnectionError() - " + address
                    + " error code: " + error + ", new state: " + newState);
            // Only posts ConnectEvent(0). The status and heartbeat are left for onDisconnected.
            EventBus.getDefault()
                    .post(new ConnectEvent(0));
        }

        @Override
        public void onDisconnected(String address) {
            Log.e(TAG, "BleCallBack onDisconnected() - " + address);
            ProtocolConstant.Device_Status=DeviceStatusEnum.Device_Not_Connect;
            // Stops this address's heartbeat so the timer no longer sends to a closed link.
            stopHeartPackageTimerTask(address);
        }

        /**
         * 开启中断
         */
        @Override
        public void onServicesDiscovered(String address) {
            NPLog.i(TAG, "BleCallBack onServicesDiscovered() - " + address);
            // Notifications are enabled 300 ms after discovery through message 10000, not from
            // inside this callback.
            Message message=handler.obtainMessage();
            message.what=10000;
            Bundle bundle=new Bundle();
            bundle.putString("address",address);
            message.setData(bundle);
            handler.sendMessageDelayed(message,300);
        }

        @Override
        public void onServicesUndiscovered(String address, int status) {
            NPLog.i(TAG, "BleCallBack onServicesUndiscovered() - " + address + ", state: " + status);
            // Failed discovery closes the link and posts ConnectEvent(2).
            disconnect(address);
            EventBus.getDefault()
                    .post(new ConnectEvent(2));
        }

        /**
         * 接受到数据回调
         */
        @Override
        public void onCharacteristicChanged(String address,
                                            BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            NPLog.i(TAG, "BleCallBack onCharacteristicChanged() - " + address
                    + " uuid=" + characteristic.getUuid().toString()
                    + "\n len=" + (data==null ? 0 : data.length)
                    + " [" + DataUtil.byteArrayToHex(data) + "]");
            // Data from any address other than ProtocolConstant.Connect_Device is ignored, so one
            // buffer serves the current device only.
            if(!TextUtils.isEmpty(address)&&address.equals(ProtocolConstant.Connect_Device.getAddress())) {
                // Classifies the fragment using how many bytes are already buffered. A bad first
                // fragment is dropped, and a fresh start in mid-frame discards the old bytes and
                // keeps the new ones.
                ReceiveDataEnum receiveResult=ReceiveDataVerify.verifyReceiveData(data,bufflist.size());
                switch (receiveResult){
                    case DATA_RECEIVE_FINISHED:
                        addBuffList(data);
                        break;
                    case DATA_RECEIVE_CONTINUE:
                        addBuffList(data);
                        break;
                    case DATA_RECEIVE_FIRST_NOFESTART:
                        bufflist.clear();
                        break;
                    case DATA_RECEIVE_NOFIRST_FESTART:
                        bufflist.clear();
                        addBuffList(data);
                        break;
                    case DATA_RECEIVE_EMPTY:
                        NPLog.d(TAG,"收到的数据为空");
                        break;
                }
                // Only a finished frame goes on; every other result waits for more fragments.
                if(receiveResult!=ReceiveDataEnum.DATA_RECEIVE_FINISHED){
                    return;
                }
                byte[] recvData=buffList2Bytes();
                // The buffer is cleared before verification, so a frame that fails CRC or length
                // checks is discarded and the next fragment starts fresh.
                bufflist.clear();
                NPLog.d(TAG,"接受的数据:"+ByteUtil.bytesToHexString(recvData));
                DataVerifyEnum verifyResult=ReceiveDataVerify.verifyData(recvData);
                switch (verifyResult){
                    case DATA_VERIFY_SUCCESS:
                        NPLog.d(TAG,"数据校验成功");
                        break;
                    case DATA_CRC_NOMATCH:
                        NPLog.d(TAG,"数据校验失败:CRC不一致");
                        break;
                    case DATA_LENGTH_NOMATCH:
                        NPLog.d(TAG,"数据校验失败:长度不一致");
                        break;
                }
                if(verifyResult!=DataVerifyEnum.DATA_VERIFY_SUCCESS){
                    return;
                }
                ResponsePackage responsePackage=new ResponsePackage(recvData);
                // Status 19 on any response posts ConnectEvent(6), and handling of the response
                // then continues as usual.
                if(responsePackage.getResponseStatus()==19){
                    NPLog.d(TAG,"未登陆，需要进行登陆操作");
                    EventBus.getDefault().post(new ConnectEvent(6));
                }
                NPLog.d(TAG,"响应 sequence："+responsePackage.getSequenceString());
                // Pairs the reply with its request by sequence. The request's operation type is
                // copied on, because controlDeviceResponse and queryDeviceResponse switch on it
                // and the reply alone does not supply it here.
                ProtocolPackage requestpack=sendMap.remove(responsePackage.getSequenceString());
                if(requestpack!=null){
                    NPLog.d(TAG,"找到对应请求");
                    responsePackage.setOperationType(requestpack.getOperationType());
                }else {
                    NPLog.d(TAG,"没有找到对应请求");
                }
                // Every verified response overwrites the global protocol version.
                ProtocolConstant.Protocol_Version=responsePackage.getProtocolVersion();
                NPLog.i(TAG,"命令:"+responsePackage.getCommendType()+",操作:"+responsePackage.getOperationType()+",协议版本:"+responsePackage.getProtocolVersion());
                switch (responsePackage.getCommendType()){
                    case COMMAND_CONNECT_RESPONSE_TYPE:
                        NPLog.d(TAG,"收到连接命令响应:"+responsePackage.getResponseStatus());
                        byte[] connectContent=responsePackage.getContentDataBytes();
                        // Only a status-0 reply with at least 4 content bytes moves setup on. It
                        // cancels the 2000 ms timeout, sets the status, stores the first 4 bytes
                        // as the protocol key and then sends the login.
                        if(responsePackage.getResponseStatus()==0&&connectContent!=null&&connectContent.length>=4){
                            handler.removeMessages(100);
                            ProtocolConstant.Device_Status=DeviceStatusEnum.Device_Cmd_Connect;
                            ProtocolConstant.ProtocolDesKey[0]=connectContent[0];
                            ProtocolConstant.ProtocolDesKey[1]=connectContent[1];
                            ProtocolConstant.ProtocolDesKey[2]=connectContent[2];
                            ProtocolConstant.ProtocolDesKey[3]=connectContent[3];
                            NPLog.d(TAG,"发送登陆指令");
                            sendDefaultLogin(address);
                        }
                        break;
                    case COMMAND_QUERY_RESPONSE_TYPE:
                        NPLog.d(TAG,"收到查询命令响应:"+responsePackage.getResponseStatus());
                        queryDeviceResponse(address,responsePackage);
                        break;
                    case COMMAND_CONTROL_RESPONSE_TYPE:
                        NPLog.d(TAG,"收到控制命令响应:"+responsePackage.getResponseStatus());
                        controlDeviceResponse(address,responsePackage);
                        break;
                    case COMMAND_CONFIG_RESPONSE_TYPE:
                        NPLog.d(TAG,"收到配置命令响应:"+responsePackage.getResponseStatus());
                        configDeviceResponse(address,responsePackage);
                        break;
                    case COMMAND_HEARTBEAT_RESPONSE_TYPE:
                        NPLog.d(TAG,"心跳包响应"+" 状态:"+responsePackage.getResponseStatus());
                        break;
                    case COMMAND_RESETFACTORY_RECEIVE_TYPE:
                        NPLog.d(TAG,"收到重置工厂设置请求");
                        sendResetFactory(address);
                        break;
                }
                // Every verified response from the current device is posted once its command has
                // been handled, including heartbeat replies and replies with no matching request.
                EventBus.getDefault().post(responsePackage);
            }else {
                NPLog.d(TAG,"数据来源不符合当前连接");
            }
        }

        @Override
        public void onCharacteristicRead(String address,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            NPLog.i(TAG, "BleCallBack onCharacteristicRead() - " + address + ", state: " + status);
            // Failed reads are ignored, so requestReadPoint keeps its value until the next request
            // sets it.
            if(status==BluetoothGatt.GATT_SUCCESS) {
                NPLog.i(TAG, "onCharacteristicRead() - " + address
                        + " uuid=" + characteristic.getUuid().toString()
                        + "\n len=" + characteristic.getValue().length
                        + " [" + DataUtil.byteArrayToHex(characteristic.getValue()) + "]");
                if(characteristic.getUuid().equals(BleUUIDS.CHARACTERS[3])) {
                    byte[] input=characteristic.getValue();
                    NPLog.i(TAG,"onCharacteristicRead() - 收到1004通道发来的数据:"+(input==null?"null": ByteUtil.bytesToHexString(input)));
                    if(input!=null&&input.length>0) {
                        switch (requestReadPoint) {
                            case 101://最大发送间隔
                                if (input.length >= 2) {
                                    // The 16-bit raw value is scaled by 1.5 and kept only if the
                                    // result is strictly between 0 and 40. For example, 20 becomes
                                    // 30 and is stored, 26 becomes 39 and is stored, and 27
                                    // becomes 40 and is rejected.
                                    int maxinterval = DataUtil.buildUint16(input[1], input[0]) & 0xffff;
                                    maxinterval = (int) (maxinterval * 1.5f);
                                    NPLog.i(TAG, "onCharacteristicRead() - 数据发送间隔:" + maxinterval);
                                    if (maxinterval > 0 && maxinterval < 40) {
                                        ProtocolConstant.SendPack_Interval = maxinterval;
                                    }
                                }
                                // The MTU request is made whether or not the interval was
                                // accepted. 251 is requested, and the granted value arrives in
                                // onMtuChanged.
                                requestMtu(address, 251);
                                break;
                            case 102://是否对接收数据进行加密
                                // Only bit 0x02 of the first byte is tested. The result is logged
                                // and does not change mEncrypt.
                                boolean need = (input[0] & 0x02) == 0x02;
                                if (need) {
                                    NPLog.i(TAG, "onCharacteristicRead() - 接收通道加密");
                                } else {
                                    NPLog.i(TAG, "onCharacteristicRead() - 接收通道未加密");
                                }
                                requestMtu(address, 251);
                                break;
                        }
                    }
                }
            }
        }

        /**
         * 写通道数据
         */
        @Override
        public void onCharacteristicWrite(String address,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            NPLog.i(TAG, "BleCallBack onCharacteristicWrite() - " + address + ", state: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                NPLog.i(TAG, "onCharacteristicWrite() - " + address
                        + ", " + characteristic.getUuid().toString()
                        + "\n len=" + characteristic.getValue().length
                        + " [" + DataUtil.byteArrayToHex(characteristic.getValue()) + "]");
                // Only successful writes refresh the heartbeat clock, so failed writes do not hold
                // back the heartbeat.
                lastSendTime=System.currentTimeMillis();
            }
        }


        /**
         * 订阅结果回调，成功后开始读取数据
         */
        @Override
        public void onDescriptorWrite(String address,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {
            // Characters 4 to 8 of a UUID string are its 16-bit part when the UUID uses the
            // Bluetooth base layout.
            NPLog.e(TAG, "BleCallBack onDescriptorWrite() - 0x"
                    + descriptor.getCharacteristic().getUuid().toString().substring(4, 8)
                    + "/0x" + descriptor.getUuid().toString().substring(4, 8)
                    + " -> " + DataUtil.byteArrayToHex(descriptor.getValue())
                    + ", status=" + status);
            if(status==BluetoothGatt.GATT_SUCCESS){
                NPLog.i(TAG,"订阅成功，开始发送读取数据");
                // Sent with no delay, so the interval read, heartbeat and connect sequence start
                // right after subscribing.
                Message message=handler.obtainMessage();
                message.what=10001;
                Bundle bundle=new Bundle();
                bundle.putString("address",address);
                message.setData(bundle);
                handler.sendMessage(message);
            }else {
                // A failed subscription closes the link and posts ConnectEvent(3).
                disconnect(address);
                EventBus.getDefault()
                        .post(new ConnectEvent(3));
            }
        }

        @Override
        public void onReadRemoteRssi(String address, int rssi, int status) {

        }

        @Override
        public void onMtuChanged(String address, int newMtu, int status) {
            NPLog.i(TAG, "BleCallBack onMtuChanged() - " + address
                    + ", MTU request success: " + (status == BluetoothGatt.GATT_SUCCESS)
                    + ", mtu:" + newMtu);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // ATT uses 3 bytes of each packet for its header, so a granted MTU of 251 gives
                // 248-byte chunks.
                ProtocolConstant.SendPack_MaxSize=newMtu-3;
            }
        }

    };

    /**
     * Null or empty fragments are skipped, so they never change the buffered size passed to
     * verifyReceiveData.
     */
    private void addBuffList(byte[] data){
        if(data==null||data.length==0){
            return;
        }
        for(byte d:data){
            bufflist.add(d);
        }
    }
    /**
     * Copies the boxed bytes into a new array in arrival order, and the caller then clears the
     * list.
     */
    private byte[] buffList2Bytes(){
        int length=bufflist.size();
        byte[] RecvData=new byte[length];
        for(int i=0;i<length;i++){
            RecvData[i]=bufflist.get(i);
        }
        return RecvData;
    }



    /**
     * Returns at once, because the work runs on the single executor thread. The package is put in
     * sendMap before any bytes go out, so a fast reply can still find its request.
     */
    public void sendDeviceData(final String address, final ProtocolPackage protocolPackage){
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                sendMap.put(protocolPackage.getSequenceString(),protocolPackage);
                int sendinterval=ProtocolConstant.SendPack_Interval;
                int sendSize=ProtocolConstant.SendPack_MaxSize;
                if(mEncrypt){
                    int outputsize= ProtocolConstant.SendPack_MaxSize;
                    // With encryption on, each chunk is 3 bytes smaller than SendPack_MaxSize.
                    sendSize=outputsize-3;
                }
                byte[] sData=protocolPackage.getSendDataPackage();
                NPLog.i(TAG,"send sequence:"+protocolPackage.getSequenceString()+",data:"+DataUtil.byteArrayToHex(sData));
                int count=0;
                boolean sendresult=false;
                int length=sData.length;
                // Splits the data into full chunks plus a remainder. For example, 50 bytes at a
                // size of 20 gives times=2 and modsize=10, sent as bytes 0–19, 20–39 and 40–49.
                int times=length/sendSize;
                int modsize=length%sendSize;
                NPLog.i(TAG,"sendinterval:"+sendinterval+",sendSize:"+sendSize+"，data length:"+length+",times:"+times+",modsize:"+modsize);
                for(int i=0;i<times;i++){
                    int start=i*sendSize;
                    byte[] sendBytes=new byte[sendSize];
                    for(int k=0;k<sendSize;k++){
                        sendBytes[k]=sData[start+k];
                    }
                    count=i+1;
                    NPLog.i(TAG,"第"+count+"次发送数据:"+DataUtil.byteArrayToHex(sendBytes));
                    sendresult=send(address, sendBytes);
                    int sendtimes=0;
                    // Each chunk gets up to 4 attempts, with a wait of SendPack_Interval
                    // milliseconds before each retry.
                    while (!sendresult && sendtimes < 3) {
                        try {
                            Thread.sleep(sendinterval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        sendresult=send(address, sendBytes);
                        sendtimes++;
                    }
                    if(!sendresult) {
                        NPLog.i(TAG,"第"+count+"次发送失败");
                        // A chunk that still fails stops the loop, and because sendresult stays
                        // false the remainder is not sent either.
                        break;
                    }
                }
                if(modsize>0) {
                    // With no full chunks the loop never ran, so sendresult is forced true and
                    // data shorter than one chunk still goes out in a single write.
                    if (times == 0) {
                        sendresult = true;
                    }
                    if (sendresult) {
                        int start = times * sendSize;
                        byte[] sendBytes = new byte[modsize];
                        for (int k = 0; k < modsize; k++) {
                            sendBytes[k] = sData[start + k];
                        }
                        NPLog.i(TAG,"最后一次发送数据:"+DataUtil.byteArrayToHex(sendBytes));
                        sendresult = send(address, sendBytes);
                        int sendtimes = 0;
                        while (!sendresult && sendtimes < 3) {
                            try {
                                Thread.sleep(sendinterval);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            sendresult = send(address, sendBytes);
                            sendtimes++;
                        }
                        if (!sendresult){
                            NPLog.i(TAG,"最后一次发送失败");
                        }
                    }
                }
                NPLog.i(TAG,"通讯识别码："+protocolPackage.getSequenceString()+" 数据发送"+(sendresult?"成功":"失败"));
            }
        });
    }

    /**
     * Both login replies cancel the login timeout. Only status 0 moves the device to the logged-in
     * state; another status leaves the status unchanged and does not disconnect.
     */
    private void controlDeviceResponse(String address,ResponsePackage responsePackage){
        switch (responsePackage.getOperationType()){
            case Operation_Control_EmptyLogin_Type:
            case Operation_Control_Login_Type:
                if(handler.hasMessages(200)) {
                    handler.removeMessages(200);
                    NPLog.d(TAG,"移除默认登陆响应超时消息");
                }
                if(responsePackage.getResponseStatus()==0){
                    ProtocolConstant.Device_Status=DeviceStatusEnum.Device_User_Login;
                }
                break;
        }
    }

    private void queryDeviceResponse(String address,ResponsePackage responsePackage){
        switch (responsePackage.getOperationType()) {
            case Operation_Query_DeviceTree_Type:
                // On success the shared device tree is replaced by the parsed list. A failed query
                // leaves the earlier tree unchanged.
                if (responsePackage.getResponseStatus() == 0) {
                    ResponseDeviceTree responseDeviceTree = new ResponseDeviceTree();
                    responseDeviceTree.parseResponsePackage(responsePackage);
                    ProtocolConstant.Device_Tree.clear();
                    ProtocolConstant.Device_Tree.addAll(responseDeviceTree.getDeviceList());
                }
                break;
        }
    }

    private void configDeviceResponse(String address,ResponsePackage responsePackage){

    }


}
