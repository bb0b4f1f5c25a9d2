/*
 * Shows two views of data read from the connected device, an alarm list and a paged event history,
 * and switches between them with two tab buttons. Every request is built as a protocol package and
 * sent through BLEProxy to ProtocolConstant.Connect_Device's address. Answers come back as
 * ResponsePackage events on the main thread and are routed first by command type, then by
 * operation type. While the activity is started, a Timer re-queries the system config every 5
 * seconds, so the visible list's date/time pattern follows the device setting. Event history is
 * loaded in two steps: the event total is queried first, then pages are requested by a start index
 * counted back from that total.
 */
package com.zenvedex.regomii.jh.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvedex.netprotocol.BLEProxy;
import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.netprotocol.request.RequestEventHistoryPageQuery;
import com.zenvedex.netprotocol.request.query.RequestDataQuerySystemAlarmOne;
import com.zenvedex.netprotocol.request.query.RequestDataQuerySystemAlarmTwo;
import com.zenvedex.netprotocol.request.query.RequestDataQuerySystemConfig;
import com.zenvedex.netprotocol.request.query.RequestDataQuerySystemEventTotal;
import com.zenvedex.netprotocol.response.ResponsePackage;
import com.zenvedex.netprotocol.response.ResponseSystemConfig;
import com.zenvedex.netprotocol.response.ResponseSystemEvent;
import com.zenvedex.netprotocol.response.ResponseSystemEventTotal;
import com.zenvedex.regomii.jh.R;
import com.zenvedex.regomii.jh.adapter.AlarmEventAdapter;
import com.zenvedex.regomii.jh.utils.PreferencesUtil;
import com.zenvedex.utils.LogUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventRecordAlarmActivity extends BaseActivity implements View.OnClickListener {
    private Button button_alarm, button_event;
    private ListView listview_alarm, listview_eventhistory;
    private LinearLayout eventhistory_layout;
    private TextView tv_eventpageinfo;
    private AlarmEventAdapter alarmAdapter, eventAdapter;
    /**
     * Chooses which list is visible and which adapter gets new date/time patterns in
     * showSystemConfig; taken from the "eventtype" bundle entry, defaulting to 0.
     */
    private int currentEventType; //0:Alarm 1:Event History
    private int eventtotal;//事件总数
    /**
     * Page size is fixed at 5. Total pages and the 1-based current page stay 0 until a nonzero
     * event total is parsed.
     */
    private int eventpagesize = 5, eventtotalpages, eventcurrentpage;
    private TimerTask timerTask;
    /**
     * One Timer lives for the whole activity. A new TimerTask is made on each onStart because a
     * cancelled TimerTask cannot be scheduled again.
     */
    private Timer timer = new Timer();
    /**
     * Last parsed device config, null until the first successful config response; used to detect
     * format changes and by getformateDateTime.
     */
    private ResponseSystemConfig systemConfig;

    /**
     * Created with no Looper argument, so messages run on the thread that built the activity; this
     * lets timer ticks and delayed refreshes touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted 500 ms after an alarm query response; redraws the alarm list from the
                // shared list.
                case 10001:
                    refreshAlarmInfo();
                    break;
                // Posted by the timer task on each tick.
                case 1000:
                    querySystemConfig();
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_record_alarm);
        currentEventType = 0;
        Bundle bundle = getBundle();
        if (bundle != null) {
            currentEventType = bundle.getInt("eventtype");
        }
        initView();
    }

    private void initView() {

        tv_eventpageinfo = findViewById(R.id.tv_eventpageinfo);

        findViewById(R.id.button_back).setOnClickListener(this);
        findViewById(R.id.button_alarm).setOnClickListener(this);
        findViewById(R.id.button_event).setOnClickListener(this);
        findViewById(R.id.ib_previous).setOnClickListener(this);
        findViewById(R.id.ib_next).setOnClickListener(this);

        listview_eventhistory = findViewById(R.id.listview_eventhistory);
        listview_alarm = findViewById(R.id.listview_alarm);
        eventhistory_layout = findViewById(R.id.eventhistory_layout);
        button_alarm = findViewById(R.id.button_alarm);
        button_event = findViewById(R.id.button_event);


        alarmAdapter = new AlarmEventAdapter(context, new ArrayList<>());
        alarmAdapter.setStartIndex(1);
        listview_alarm.setAdapter(alarmAdapter);

        eventAdapter = new AlarmEventAdapter(context, new ArrayList<>());
        eventAdapter.setStartIndex(1);
        listview_eventhistory.setAdapter(eventAdapter);

        if (currentEventType == 0) {
            button_alarm.setSelected(true);
            button_event.setSelected(false);

            eventhistory_layout.setVisibility(View.GONE);
            listview_alarm.setVisibility(View.VISIBLE);

            // Sends the alarm query and right away shows what the shared alarm list already holds;
            // the response later triggers a second refresh through message 10001.
            sendQueryAlarmOne();

            refreshAlarmInfo();

        } else {
            button_alarm.setSelected(false);
            button_event.setSelected(true);

            eventhistory_layout.setVisibility(View.VISIBLE);
            listview_alarm.setVisibility(View.GONE);

            // The event tab starts with the total query; the first page request follows from
            // parseEventTotal.
            sendQueryEventTota();
        }
    }

    /**
     * A stored theme of 0 selects a black background with white text; any other value selects
     * white with black text. Runs in onStart, so a theme change is applied when the screen
     * returns.
     */
    private void setAppTheme() {
        if (PreferencesUtil.getAppTheme(context)==0) {
            findViewById(R.id.container_layout).setBackgroundColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_navtitle)).setTextColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_eventpageinfo)).setTextColor(resources.getColor(R.color.colorWhite));
        } else {
            findViewById(R.id.container_layout).setBackgroundColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_navtitle)).setTextColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_eventpageinfo)).setTextColor(resources.getColor(R.color.colorBlack));
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_alarm:
                // The adapter gets the pattern from the last config, or the default, before the
                // alarm data is reloaded.
                alarmAdapter.setDateTimeFormat(getformateDateTime());
                button_alarm.setSelected(true);
                button_event.setSelected(false);

                eventhistory_layout.setVisibility(View.GONE);
                listview_alarm.setVisibility(View.VISIBLE);

                currentEventType = 0;
                sendQueryAlarmOne();
                break;
            case R.id.button_back:
                dismissActivity();
                break;
            case R.id.button_event:
                // The event adapter is updated the same way, because showSystemConfig only updates
                // the adapter of the tab that was visible.
                eventAdapter.setDateTimeFormat(getformateDateTime());
                button_alarm.setSelected(false);
                button_event.setSelected(true);

                eventhistory_layout.setVisibility(View.VISIBLE);
                listview_alarm.setVisibility(View.GONE);

                currentEventType = 1;
                sendQueryEventTota();
                break;
            case R.id.ib_next:
                nextPage();
                break;
            case R.id.ib_previous:
                previousPage();
                break;
        }
    }

    /**
     * Measures every row with an unconstrained spec and sizes the ListView to hold them all.
     * Without an adapter it returns and leaves the height unchanged.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        BaseAdapter listAdapter = (BaseAdapter) listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds count + 1 dividers. For example, 5 rows of 60 px with a 2 px divider give 300 + 12
        // = 312 px.
        params.height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount() + 1);
        listView.setLayoutParams(params);
    }

    private void startTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1000);
            }
        };
        // First tick after 200 ms, then every 5000 ms. The task runs on the Timer's own thread, so
        // it only posts a message.
        timer.schedule(timerTask, 200, 5000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        setAppTheme();
        startTimerTask();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the task is cancelled; the Timer stays usable for the next onStart. This relies on
        // onStart having created the task.
        timerTask.cancel();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this the Timer accepts no more tasks, so it is cancelled only on destroy.
        timer.cancel();
    }

    /**
     * Delivered on the main thread so handlers can change views directly. The activity is
     * registered only from onStart to onStop, so responses sent while it is stopped do not reach
     * it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveDeviceResponse(ResponsePackage responsePackage) {
        LogUtil.d(TAG, "收到响应");
        switch (responsePackage.getCommendType()) {
            case COMMAND_QUERY_RESPONSE_TYPE:
                queryDeviceResponse(responsePackage);
                break;
            // Control and config responses reach empty handlers and change nothing on this screen.
            case COMMAND_CONTROL_RESPONSE_TYPE:
                controlDeviceResponse(responsePackage);
                break;
            case COMMAND_CONFIG_RESPONSE_TYPE:
                configDeviceResponse(responsePackage);
                break;
            case COMMAND_PAGEQUERY_RECORD_RESPONSE_TYPE:
                eventHistoryDeviceResponse(responsePackage);
                break;
        }
    }

    private void queryDeviceResponse(ResponsePackage responsePackage) {
        switch (responsePackage.getOperationType()) {
            case Operation_Query_SystemAlarmOne_Type:
            case Operation_Query_SystemAlarmTwo_Type:
                // Both alarm responses only schedule a redraw from the shared alarm list 500 ms
                // later; the package itself is not parsed here.
                handler.sendEmptyMessageDelayed(10001, 500);
                break;
            case Operation_Query_SystemEventTotal_Type:
                // Only status 0 is processed. Any other status leaves the current display and page
                // counters as they are.
                if (responsePackage.getResponseStatus() == 0) {
                    parseEventTotal(responsePackage);
                }
                break;
            case Operation_Query_SystemConfig_Type:
                if (responsePackage.getResponseStatus() == 0) {
                    showSystemConfig(responsePackage);
                }
                break;
        }
    }

    private void querySystemConfig() {
        RequestDataQuerySystemConfig requestSystemConfig = new RequestDataQuerySystemConfig();
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), requestSystemConfig.getProtocolPackage());

    }

    /**
     * Date type 0, 1 and 2 give year-, month- or day-first dates; time type 0 adds 24-hour time
     * and 1 adds 12-hour time with AM/PM. For example, date 2 with time 1 gives "dd-MM-yyyy
     * hh:mm:ss aa". An unlisted date type leaves only the time part with a leading space.
     */
    private void showSystemConfig(ResponsePackage responsePackage) {
        ResponseSystemConfig systemConfig = new ResponseSystemConfig();
        systemConfig.parseResponsePackage(responsePackage);
        LogUtil.d(TAG, "showSystemConfig");
        String dateFormat = "";
        switch (systemConfig.getDateformattype()) {
            case 0:
                dateFormat = "yyyy-MM-dd";
                break;
            case 1:
                dateFormat = "MM-dd-yyyy";
                break;
            case 2:
                dateFormat = "dd-MM-yyyy";
                break;
        }
        switch (systemConfig.getTimeformattype()) {
            case 0:
                dateFormat = dateFormat + " HH:mm:ss";
                break;
            case 1:
                dateFormat = dateFormat + " hh:mm:ss aa";
                break;
        }
        // The pattern is pushed only on the first config or when either format type changes, so
        // the 5-second poll does not redraw the list each time.
        if (this.systemConfig != null) {
            if (systemConfig.getDateformattype() != this.systemConfig.getDateformattype() ||
                    systemConfig.getTimeformattype() != this.systemConfig.getTimeformattype()) {
                switch (currentEventType) {
                    case 0:
                        alarmAdapter.setDateTimeFormat(dateFormat);
                        alarmAdapter.notifyDataSetChanged();
                        break;
                    case 1:
                        eventAdapter.setDateTimeFormat(dateFormat);
                        eventAdapter.notifyDataSetChanged();
                        break;
                }
            }
        } else {
            switch (currentEventType) {
                case 0:
                    alarmAdapter.setDateTimeFormat(dateFormat);
                    alarmAdapter.notifyDataSetChanged();
                    break;
                case 1:
                    eventAdapter.setDateTimeFormat(dateFormat);
                    eventAdapter.notifyDataSetChanged();
                    break;
            }
        }
        // Stored after the comparison, so the next poll compares against this one.
        this.systemConfig = systemConfig;
    }

    /**
     * Uses the same mapping as showSystemConfig, with "yyyy-MM-dd HH:mm:ss" before any config has
     * arrived; the two mappings need to stay in step.
     */
    private String getformateDateTime() {
        String formatterDateTime = "yyyy-MM-dd HH:mm:ss";
        if (systemConfig != null) {
            StringBuffer timeFormatter = new StringBuffer();
            switch (systemConfig.getDateformattype()) {
                case 0:
                    timeFormatter.append("yyyy-MM-dd");
                    break;
                case 1:
                    timeFormatter.append("MM-dd-yyyy");
                    break;
                case 2:
                    timeFormatter.append("dd-MM-yyyy");
                    break;
            }
            switch (systemConfig.getTimeformattype()) {
                case 0:
                    timeFormatter.append(" HH:mm:ss");
                    break;
                case 1:
                    timeFormatter.append(" hh:mm:ss aa");
                    break;
            }
            return timeFormatter.toString();
        } else {
            return formatterDateTime;
        }
    }

    /**
     * The plain page query leaves the page counter alone. The Next and Last answers move it by
     * one, but only after success, and clamp it to the range 1 to total pages.
     */
    private void eventHistoryDeviceResponse(ResponsePackage responsePackage) {
        switch (responsePackage.getOperationType()) {
            case Operation_PageQuery_EventHistory_Type:
                if (responsePackage.getResponseStatus() == 0) {
                    displayEventHistory(responsePackage);
                }
                break;
            case Operation_PageQuery_EventHistory_Next_Type:
                if (responsePackage.getResponseStatus() == 0) {
                    // For example, nextPage on page 3 of 3 re-requests page 3; this response then
                    // makes the counter 4, and the clamp returns it to 3.
                    eventcurrentpage += 1;
                    if (eventcurrentpage >= eventtotalpages)
                        eventcurrentpage = eventtotalpages;

                    tv_eventpageinfo.setText(String.format("%d/%d", eventcurrentpage, eventtotalpages));
                    displayEventHistory(responsePackage);
                }
                break;
            case Operation_PageQuery_EventHistory_Last_Type:
                if (responsePackage.getResponseStatus() == 0) {
                    eventcurrentpage -= 1;
                    if (eventcurrentpage <= 0)
                        eventcurrentpage = 1;

                    tv_eventpageinfo.setText(String.format("%d/%d", eventcurrentpage, eventtotalpages));
                    displayEventHistory(responsePackage);
                }
                break;
        }
    }

    private void sendQueryAlarmOne() {
        RequestDataQuerySystemAlarmOne alarmOne = new RequestDataQuerySystemAlarmOne();
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), alarmOne.getProtocolPackage());
    }

    private void sendQueryAlarmTwo() {
        RequestDataQuerySystemAlarmTwo alarmTwo = new RequestDataQuerySystemAlarmTwo();
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), alarmTwo.getProtocolPackage());
    }

    private void sendQueryEventTota() {
        RequestDataQuerySystemEventTotal systemEventTotal = new RequestDataQuerySystemEventTotal();
        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), systemEventTotal.getProtocolPackage());
    }

    /**
     * Rounds up: 12 events at 5 per page give 2 + 1 = 3 pages, and the current page resets to 1. A
     * total of 0 keeps the old page values, so the label reads "0/0" on first load, yet page 1 is
     * still requested.
     */
    private void parseEventTotal(ResponsePackage responsePackage) {
        ResponseSystemEventTotal eventTotal = new ResponseSystemEventTotal();
        eventTotal.parseResponsePackage(responsePackage);
        eventtotal = eventTotal.getEventtotal();
        if (eventtotal > 0) {
            if (eventtotal % eventpagesize == 0) {
                eventtotalpages = eventtotal / eventpagesize;
            } else {
                eventtotalpages = eventtotal / eventpagesize + 1;
            }
            eventcurrentpage = 1;
        }
        tv_eventpageinfo.setText(String.format("%d/%d", eventcurrentpage, eventtotalpages));

        queryEventHistory(1, UserOperationTypeEnum.Operation_PageQuery_EventHistory_Type);
    }

    /**
     * On the first page, or with at most one page, re-queries the total instead; this reloads page
     * 1 and resets the counter.
     */
    private void previousPage() {
        if (eventtotalpages <= 1) {
            sendQueryEventTota();
        } else {
            if (eventcurrentpage <= 1) {
                sendQueryEventTota();
            } else {
                queryEventHistory(eventcurrentpage - 1, UserOperationTypeEnum.Operation_PageQuery_EventHistory_Last_Type);
            }
        }
    }

    /**
     * With at most one page it reloads through the total query. On the last page it asks for the
     * last page again.
     */
    private void nextPage() {
        if (eventtotalpages <= 1) {
            sendQueryEventTota();
        } else {
            if (eventcurrentpage >= eventtotalpages) {
                queryEventHistory(eventtotalpages, UserOperationTypeEnum.Operation_PageQuery_EventHistory_Next_Type);
            } else {
                queryEventHistory(eventcurrentpage + 1, UserOperationTypeEnum.Operation_PageQuery_EventHistory_Next_Type);
            }
        }
    }

    /**
     * Page 1 holds the highest indices. With 12 events: page 1 starts at 7 with 5 records, page 2
     * at 2 with 5, and page 3 at 12 - 15 = -3, clamped to 0, with 12 % 5 = 2 records. Record type
     * is always 1.
     */
    private void queryEventHistory(int page, UserOperationTypeEnum operationTypeEnum) {
        int startIndex = eventtotal - (eventpagesize) * page;
        if (startIndex < 0)
            startIndex = 0;

        int number = eventpagesize;
        if (page == eventtotalpages) {
            if (eventtotal % eventpagesize != 0) {
                number = eventtotal % eventpagesize;
            }
        }

        RequestEventHistoryPageQuery eventHistoryPageQuery = new RequestEventHistoryPageQuery(operationTypeEnum);
        eventHistoryPageQuery.setRecordCount(number);
        eventHistoryPageQuery.setRecordType(1);
        eventHistoryPageQuery.setStartIndex(startIndex);

        BLEProxy.getInstance().sendDeviceData(ProtocolConstant.Connect_Device.getAddress(), eventHistoryPageQuery.getProtocolPackage());
    }

    private void displayEventHistory(ResponsePackage responsePackage) {
        ResponseSystemEvent systemEvent = new ResponseSystemEvent();
        systemEvent.parseResponsePackage(responsePackage);
        // Row numbering continues across pages, so page 2 starts at row 6.
        eventAdapter.setStartIndex((eventcurrentpage - 1) * eventpagesize + 1);
        eventAdapter.setDataList(systemEvent.getEventlists());

        // Recomputed after each new page because row count and content change.
        setListViewHeightBasedOnChildren(listview_eventhistory);
    }

    /**
     * Shows the alarm list held in ProtocolConstant; this screen never parses alarm packages
     * itself.
     */
    private void refreshAlarmInfo() {
        alarmAdapter.setDataList(ProtocolConstant.Alarm_List);
    }

    private void configDeviceResponse(ResponsePackage responsePackage) {

    }

    private void controlDeviceResponse(ResponsePackage responsePackage) {

    }
}
