/*
 * Lists device versions and forwards clicks on a row's update button to an OnVersionClickListener
 * set by the caller. Each row's button is enabled from the item's update flag and tagged with its
 * VersionInfo. This lets the adapter act as the single click listener for every button and read
 * the clicked item back from the tag.
 */
package com.zenvedex.regomii.jh.adapter;

import android.content.Context;
import android.view.View;

import com.zenvedex.regomii.jh.R;
import com.zenvedex.regomii.jh.model.VersionInfo;
import com.zenvedex.regomii.jh.utils.PreferencesUtil;

import java.util.List;

public class VersionAdapter extends BaseDataAdapter<VersionInfo> implements View.OnClickListener {

    private OnVersionClickListener onVersionClickListener;

    public VersionAdapter(Context context, List<VersionInfo> list) {
        super(context, list);
    }

    @Override
    public void convert(BaseViewHolder holder, int position, VersionInfo item) {

        int appThemeIndex = PreferencesUtil.getAppTheme(context);
        if (appThemeIndex == 0) {
            holder.setTextColor(R.id.tv_devicename, context.getResources().getColor(R.color.colorWhite));
            holder.setTextColor(R.id.tv_deviceversion, context.getResources().getColor(R.color.colorWhite));
        } else {
            holder.setTextColor(R.id.tv_devicename, context.getResources().getColor(R.color.colorBlack));
            holder.setTextColor(R.id.tv_deviceversion, context.getResources().getColor(R.color.colorBlack));
        }
        holder.setText(R.id.tv_devicename, item.getDevicename());
        holder.setText(R.id.tv_deviceversion, item.getDisplayversion());
        holder.setImageButton(R.id.bt_update, item.isUpdate());
        // The tag is set again on every bind because recycled rows reuse the button; a stale tag
        // would report the wrong item.
        holder.getView(R.id.bt_update).setTag(item);
        holder.getView(R.id.bt_update).setOnClickListener(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.version_list_item;
    }

    public interface OnVersionClickListener {
        void onVersionClick(VersionInfo item);
    }

    public void setOnVersionClickListener(OnVersionClickListener onVersionClickListener) {
        this.onVersionClickListener = onVersionClickListener;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, clicks are dropped.
        if (onVersionClickListener != null) {
            onVersionClickListener.onVersionClick((VersionInfo) v.getTag());
        }
    }
}
