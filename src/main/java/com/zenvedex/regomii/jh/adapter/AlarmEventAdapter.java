/*
 * Binds alarm event records to list rows, each showing a numbered index, a device name looked up
 * from the numeric device type, a formatted timestamp and an event description fetched as a string
 * resource by name. Text colour follows the theme preference: white for index 0 and black
 * otherwise. Callers can shift the numbering with setStartIndex and change the date pattern with
 * setDateTimeFormat before rows are drawn.
 */
package com.zenvedex.regomii.jh.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.zenvedex.regomii.jh.R;
import com.zenvedex.regomii.jh.model.AlarmEventInfo;
import com.zenvedex.regomii.jh.utils.PreferencesUtil;
import com.zenvedex.utils.DateTimeUtil;
import com.zenvedex.utils.LogUtil;
import com.zenvedex.utils.ResourceUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmEventAdapter extends BaseDataAdapter<AlarmEventInfo> {

    /**
     * Keys are Short, so lookups must pass a short-boxed value. Device types not in the map fall
     * back to the unknown-device string.
     */
    private Map<Short, String> devicenamemap = new HashMap<>();
    private String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
    /**
     * Offset added to each row position; with 11 at position 0 the label reads 11.
     */
    private int startIndex;

    public AlarmEventAdapter(Context context, List<AlarmEventInfo> list) {
        super(context, list);
        devicenamemap.put((short) -1, context.getString(R.string.device_name_system));
        devicenamemap.put((short) 3, context.getString(R.string.device_name_inverter));
        devicenamemap.put((short) 27, context.getString(R.string.device_name_vision));
        devicenamemap.put((short) 54, context.getString(R.string.device_name_mastermoudel));
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    @Override
    public void convert(BaseViewHolder holder, int position, AlarmEventInfo item) {
        LogUtil.d("AlarmEventAdapter", "ResponseSystemAlarm:" + JSON.toJSONString(item) + "，" + item.getTaketimestamp());
        int appThemeIndex = PreferencesUtil.getAppTheme(context);
        if (appThemeIndex == 0) {
            holder.setTextColor(R.id.tv_index, context.getResources().getColor(R.color.colorWhite));
            holder.setTextColor(R.id.tv_devicename, context.getResources().getColor(R.color.colorWhite));
            holder.setTextColor(R.id.tv_datetime, context.getResources().getColor(R.color.colorWhite));
            holder.setTextColor(R.id.tv_info, context.getResources().getColor(R.color.colorWhite));
        } else {
            holder.setTextColor(R.id.tv_index, context.getResources().getColor(R.color.colorBlack));
            holder.setTextColor(R.id.tv_devicename, context.getResources().getColor(R.color.colorBlack));
            holder.setTextColor(R.id.tv_datetime, context.getResources().getColor(R.color.colorBlack));
            holder.setTextColor(R.id.tv_info, context.getResources().getColor(R.color.colorBlack));
        }
        holder.setText(R.id.tv_index, (startIndex + position) + ".");
        // The cast makes the key box to Short. An Integer key would never equal the Short keys,
        // and every row would then show unknown.
        String devicename = devicenamemap.get((short) item.getDevicetype());
        if (TextUtils.isEmpty(devicename)) {
            holder.setText(R.id.tv_devicename, context.getString(R.string.device_name_unknown));
        } else {
            holder.setText(R.id.tv_devicename, devicename);
        }

        // The timestamp is multiplied by 1000L, so it is treated as seconds and the product is
        // computed in long.
        holder.setText(R.id.tv_datetime, DateTimeUtil.formatDateTimeEnglish((item.getTaketimestamp() * 1000L), dateTimeFormat));
        // Event number 12 gives the resource name event_12; a null or empty result shows the
        // unknown-event text instead.
        String resName = String.format("event_%s", item.getEventno());
        String eventname = ResourceUtil.getStringResourceByname(context, resName);
        if (TextUtils.isEmpty(eventname)) {
            holder.setText(R.id.tv_info, context.getString(R.string.event_unknown));
        } else {
            holder.setText(R.id.tv_info, eventname);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.alarmevent_list_item;
    }
}
