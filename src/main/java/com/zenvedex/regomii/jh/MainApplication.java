/*
 * Keeps process-wide state for the app and connects it to the BLE service and the activity
 * lifecycle. On creation it stores itself in a static field and binds BleService. Once the
 * connection callback fires, it hands the binder to the BLEProxy singleton. It also registers
 * lifecycle callbacks that count started activities, post an AppEvent on EventBus whenever the app
 * moves between foreground and background, and remember the last resumed activity so firmware
 * updates can keep its screen on. It also holds the latest ResponseDeviceStatus for other code to
 * read.
 */
package com.zenvedex.regomii.jh;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.WindowManager;

import com.ixreno.ble.BleService;
import com.zenvedex.netprotocol.BLEProxy;
import com.zenvedex.netprotocol.response.ResponseDeviceStatus;
import com.zenvedex.regomii.jh.model.AppEvent;
import com.zenvedex.utils.LogUtil;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

public class MainApplication extends Application  {

    /**
     * Set in onCreate, so getInstance returns null for any caller that runs before the application
     * has been created.
     */
    private static MainApplication instance;
    private ResponseDeviceStatus deviceStatus;
    /**
     * Binding is asynchronous, so BLEProxy has no service until onServiceConnected runs after
     * onCreate has returned.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.i("服务连接成功回调");
            BLEProxy.getInstance().setBleService(getApplicationContext(), service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.i("服务断开连接成功回调");
        }
    };

    /**
     * Weak so a finished activity can be collected; it holds whichever activity resumed most
     * recently, even one that has since stopped.
     */
    private WeakReference<Activity> currentActivityWeakRef;
    private boolean firmwareUpdating = false;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        firmwareUpdating = false;

        // Bind to BleService
        Intent gattServiceIntent = new Intent(this, BleService.class);
        // BIND_AUTO_CREATE starts BleService if it is not running, and this class never unbinds,
        // so the binding lasts as long as the process.
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        initBackgroundCallBack();
    }

    public boolean isFirmwareUpdating() {
        return firmwareUpdating;
    }

    /**
     * Only the window of the activity held at call time changes; an activity resumed later does
     * not get the flag from this method.
     */
    public void setFirmwareUpdating(boolean firmwareUpdating) {
        this.firmwareUpdating = firmwareUpdating;
        // The keep-screen-on flag goes on the window of the last resumed activity, if one is left.
        Activity activity = currentActivityWeakRef == null ? null : currentActivityWeakRef.get();
        if (activity == null)
            return;
        if (firmwareUpdating)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * Number of activities between onActivityStarted and onActivityStopped; zero means no activity
     * of the app is visible.
     */
    private int appCount = 0;
    private boolean isRunInBackground = false;

    public boolean isRunInBackground() {
        return isRunInBackground;
    }

    private void initBackgroundCallBack() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                appCount++;
                // isRunInBackground starts false, so the very first start posts nothing; only a
                // return after leaveApp posts the foreground event.
                if (isRunInBackground) {
                    //应用从后台回到前台 需要做的操作
                    back2App(activity);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                appCount--;
                // Example: A starts (count 1) and opens B, B starts (2) before A stops (1), so
                // switching screens never reaches zero; pressing Home stops B (0) and posts the
                // background event.
                if (appCount == 0) {
                    //应用进入后台
                    leaveApp(activity);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {


            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivityWeakRef = new WeakReference<Activity>(activity);

            }

            @Override
            public void onActivityPaused(Activity activity) {
            }


            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private void back2App(Activity activity) {
        isRunInBackground = false;
        LogUtil.d(MainApplication.class.getSimpleName(), "从后台回到前台需要执行的逻辑");
        // 发布前台事件通知
        EventBus.getDefault().post(new AppEvent(1));

    }

    private void leaveApp(Activity activity) {
        isRunInBackground = true;
        LogUtil.d(MainApplication.class.getSimpleName(), "离开应用 压入后台或者退出应用");
        // 发布后台事件通知
        EventBus.getDefault().post(new AppEvent(0));

    }
    public ResponseDeviceStatus getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(ResponseDeviceStatus deviceStatus) {
        this.deviceStatus = deviceStatus;
    }
}
