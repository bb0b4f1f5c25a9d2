/*
 * Shows the fill levels of two water tanks as images and refreshes them by polling a connected
 * Bluetooth device. While the screen is started, a timer fires every 3 s and posts message 1001 to
 * the handler, which sends a water-level query through BLEProxy to the address in
 * ProtocolConstant.Connect_Device. Replies arrive as ResponsePackage events on the main thread.
 * Successful water-level query replies are parsed into two levels, and getWaterTankImage maps each
 * level to a drawable name. The theme preference is read for the colours in setAppTheme and again
 * for the image names, so both follow the same index.
 */
package com.zenvedex.regomii.jh.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvedex.netprotocol.BLEProxy;
import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.netprotocol.request.query.RequestDataQueryWaterLevelStatus;
import com.zenvedex.netprotocol.response.ResponsePackage;
import com.zenvedex.netprotocol.response.ResponseWaterLevelStatus;
import com.zenvedex.regomii.jh.R;
import com.zenvedex.regomii.jh.utils.PreferencesUtil;
import com.zenvedex.utils.LogUtil;
import com.zenvedex.utils.ResourceUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WaterTankInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Single timer thread for the whole activity. onStop cancels only the current task, so onStart
     * can schedule a new one on this timer, and the timer itself is shut down in onDestroy.
     */
    private Timer timer = new Timer();
    private TimerTask timerTask;

    private ImageView imageView_clear;
    private ImageView imageView_grey;

    /**
     * Created on the thread that builds the activity, so handleMessage runs there and the query is
     * sent from that thread rather than from the timer thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, "Handler message:" + msg.what);
            if (msg.what == 1001) {
                sendQueryWaterTank();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_water_tank_info);
        initView();
    }

    private void initView() {
        findViewById(R.id.button_back).setOnClickListener(this);
        imageView_clear = findViewById(R.id.imageView_clear);
        imageView_grey = findViewById(R.id.imageView_grey);
    }

    private void setAppTheme() {

        // Index 0 gives white text on a black background; any other index gives black text on
        // white.
        int appThemeIndex = PreferencesUtil.getAppTheme(context);
        if (appThemeIndex == 0) {
            findViewById(R.id.container_layout).setBackgroundColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_navtitle)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_clear)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_gray)).setTextColor(resources.getColor(R.color.colorWhite));
        } else {
            findViewById(R.id.container_layout).setBackgroundColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_navtitle)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_clear)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_gray)).setTextColor(resources.getColor(R.color.colorBlack));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.button_back:
                dismissActivity();
                break;
        }
    }

    private void startTimerTask() {
        // A fresh TimerTask is built each time because a cancelled TimerTask cannot be scheduled
        // again.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                LogUtil.i(TAG, "定时任务进行....");
                handler.sendEmptyMessage(1001);
            }
        };
        // The first query goes out after 500 ms, then one every 3000 ms until the task is
        // cancelled.
        timer.schedule(timerTask, 500L, 3000L);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The theme is applied here rather than in onCreate, so a theme changed elsewhere shows
        // when this screen starts again.
        setAppTheme();
        startTimerTask();
        // Registration pairs with unregister in onStop, so replies are only handled between
        // onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        timerTask.cancel();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveDeviceResponse(ResponsePackage rp) {
        LogUtil.d(TAG, "收到响应");
        // Routes each reply by command type; types not listed are ignored.
        switch (rp.getCommendType()) {
            case COMMAND_QUERY_RESPONSE_TYPE:
                queryDeviceResponse(rp);
                break;
            case COMMAND_CONTROL_RESPONSE_TYPE:
                controlDeviceResponse(rp);
                break;
            case COMMAND_CONFIG_RESPONSE_TYPE:
                configDeviceResponse(rp);
                break;
            default:
                break;
        }
    }

    private void queryDeviceResponse(ResponsePackage rp) {
        switch (rp.getOperationType()) {

            case Operation_Query_WaterLevelStatus_Type:
                //清水箱/灰水箱数据相应
                if (rp.getResponseStatus() == 0) {
                    //成功
                    parseWaterTank(rp);
                }
                break;
        }
    }

    private void configDeviceResponse(ResponsePackage rp) {

    }

    private void controlDeviceResponse(ResponsePackage rp) {

    }


    /**
     * 查询水箱数据
     */
    private void sendQueryWaterTank() {
        // Each tick builds a new request package and sends it to the address held in
        // ProtocolConstant.Connect_Device.
        RequestDataQueryWaterLevelStatus requestData = new RequestDataQueryWaterLevelStatus();
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestData.getProtocolPackage());
    }

    /**
     * 解析水箱数据
     */
    private void parseWaterTank(ResponsePackage rp) {
        // Level 1 drives the clear-water image and level 2 the grey-water image.
        ResponseWaterLevelStatus responseData = new ResponseWaterLevelStatus();
        responseData.parseResponsePackage(rp);
        LogUtil.d(TAG, "waterlevel1=" + responseData.getWaterlevel1() + ",waterlevel2=" + responseData.getWaterlevel2());

        //显示清水箱对应的图片
        String resourceName = getWaterTankImage(0, responseData.getWaterlevel1());
        Drawable drawable = ResourceUtil.getDrawableResourceByName(context, resourceName);
        // If the lookup returns null for the built name, the previous image stays in place.
        if (drawable != null) {
            imageView_clear.setImageDrawable(drawable);
        }

        //显示灰水箱对应的图片
        resourceName = getWaterTankImage(1, responseData.getWaterlevel2());
        drawable = ResourceUtil.getDrawableResourceByName(context, resourceName);
        if (drawable != null) {
            imageView_grey.setImageDrawable(drawable);
        }
    }

    /**
     * Builds a drawable name from a tank prefix, an optional theme infix and the level rounded up
     * to a quarter. For example, tank 0 with theme 1 and level 40 gives clearwater_white_50, and
     * tank 1 with theme 0 and level 100 gives greywater_100. Tank types outside 0 to 2 get no
     * prefix.
     */
    private String getWaterTankImage(int tankType, int level) {
        StringBuffer sb = new StringBuffer();
        if (tankType == 0) {
            //清水箱
            sb.append("clearwater_");
        } else if (tankType == 1) {
            //灰水箱
            sb.append("greywater_");
        } else if (tankType == 2) {
            //黑水箱
            sb.append("blackwater_");
        }

        // Only index 1 adds white_; index 0 and any other value use the plain image names.
        int appThemeIndex = PreferencesUtil.getAppTheme(context);
        if (appThemeIndex == 1) {
            sb.append("white_");
        }

        int levelValue = 0;
        // Zero, negative and above-100 levels all map to 0, so both 0 and 120 give the _0 image.
        // Levels 1 to 25 give 25, 26 to 50 give 50, and so on.
        if (level <= 0 || level > 100) {
            levelValue = 0;
        } else if (level > 0 && level <= 25) {
            levelValue = 25;
        } else if (level > 25 && level <= 50) {
            levelValue = 50;
        } else if (level > 50 && level <= 75) {
            levelValue = 75;
        } else if (level > 75 && level <= 100) {
            levelValue = 100;
        }

        sb.append(levelValue);
        return sb.toString();
    }
}
