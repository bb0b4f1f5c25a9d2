/*
 * Shows a list of strings with a radio-style icon, checking at most the one row whose position
 * equals the selected row.
 */
package com.zenvedex.regomii.jh.adapter;

import android.content.Context;

import com.zenvedex.regomii.jh.R;

import java.util.List;

public class SingleSelectAdapter extends BaseDataAdapter<String> {
    /**
     * -1 means no row is selected, since no position matches it.
     */
    private int selectrow = -1;

    public SingleSelectAdapter(Context context, List<String> list) {
        super(context, list);

    }

    @Override
    public void convert(BaseViewHolder holder, int position, String item) {
        holder.setText(R.id.tv_content, item);

        if (selectrow == position) {
            holder.setImage(R.id.iv_status, R.mipmap.checkedradio_icon);
        } else {
            holder.setImage(R.id.iv_status, R.mipmap.uncheckradio_icon);
        }
    }

    public void setSelectrow(int selectrow) {
        // Refreshing the whole list redraws the old row unchecked and the new one checked.
        this.selectrow = selectrow;
        this.notifyDataSetChanged();
    }

    @Override
    public int getLayoutId() {
        return R.layout.singleselect_list_item;
    }
}
