/*
 * Fills rows for scanned Bluetooth devices with name, MAC address and RSSI text plus a five-step
 * signal icon. Theme index 0 gets white text with the signal_b icons; any other index gets black
 * text with the signal_w icons.
 */
package com.zenvedex.regomii.jh.adapter;

import android.content.Context;

import com.zenvedex.model.BLEDevice;
import com.zenvedex.regomii.jh.R;
import com.zenvedex.regomii.jh.utils.PreferencesUtil;

import java.util.List;

public class BluetoothListAdapter extends BaseDataAdapter<BLEDevice> {


    public BluetoothListAdapter(Context context, List<BLEDevice> list) {
        super(context, list);
    }

    @Override
    public void convert(BaseViewHolder holder, int position, BLEDevice item) {
        int appThemeIndex = PreferencesUtil.getAppTheme(context);
        if (appThemeIndex == 0) {
            holder.setTextColor(R.id.tv_blename, context.getResources().getColor(R.color.colorWhite));
            holder.setTextColor(R.id.tv_blemac, context.getResources().getColor(R.color.colorWhite));
            holder.setTextColor(R.id.tv_rssi, context.getResources().getColor(R.color.colorWhite));
        } else {
            holder.setTextColor(R.id.tv_blename, context.getResources().getColor(R.color.colorBlack));
            holder.setTextColor(R.id.tv_blemac, context.getResources().getColor(R.color.colorBlack));
            holder.setTextColor(R.id.tv_rssi, context.getResources().getColor(R.color.colorBlack));
        }

        holder.setText(R.id.tv_blename, item.getName());
        holder.setText(R.id.tv_blemac, "Mac:" + item.getAddress());
        holder.setText(R.id.tv_rssi, "Rssi:" + item.getRssi() + "dbm");
        if (appThemeIndex == 0) {
            // RSSI above -60 dBm gives 5 bars, above -70 gives 4, above -80 gives 3, above -90
            // gives 2, and anything else gives 1. For example, -65 gives 4, and exactly -90 gives
            // 1 because each test is strict.
            holder.setImage(R.id.iv_rssi, item.getRssi() > -60 ? R.mipmap.signal_b_5 : (item.getRssi() > -70 ? R.mipmap.signal_b_4 : (item.getRssi() > -80 ? R.mipmap.signal_b_3 : (item.getRssi() > -90 ? R.mipmap.signal_b_2 : R.mipmap.signal_b_1))));
        } else {
            holder.setImage(R.id.iv_rssi, item.getRssi() > -60 ? R.mipmap.signal_w_5 : (item.getRssi() > -70 ? R.mipmap.signal_w_4 : (item.getRssi() > -80 ? R.mipmap.signal_w_3 : (item.getRssi() > -90 ? R.mipmap.signal_w_2 : R.mipmap.signal_w_1))));
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.bluetooth_list_item;
    }
}
