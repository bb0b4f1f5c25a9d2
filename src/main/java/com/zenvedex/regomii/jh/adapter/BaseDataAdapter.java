/*
 * Generic ListView adapter: subclasses give a row layout and fill each row in convert, while this
 * class owns the row list, reports its size and items, and gets each row's holder from
 * BaseViewHolder with the view offered for reuse.
 */
package com.zenvedex.regomii.jh.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its own copy of the rows; every change redraws the list.
 */
public abstract class BaseDataAdapter<T> extends BaseAdapter {
    protected Context context;

    /**
     * A private copy, so lists passed in can change later without affecting the rows.
     */
    private final List<T> dataList = new ArrayList<>();

    public BaseDataAdapter(Context context, List<T> list) {
        this.context = context;
        if (list != null) {
            dataList.addAll(list);
        }
    }

    public abstract void convert(BaseViewHolder holder, int position, T item);

    public abstract int getLayoutId();

    public void setDataList(List<T> list) {
        dataList.clear();
        if (list != null) {
            dataList.addAll(list);
        }
        // Needed after every change, or the ListView keeps drawing a stale count and stale rows.
        notifyDataSetChanged();
    }

    public void addDataList(List<T> list) {
        if (list != null) {
            dataList.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void addData(T item) {
        dataList.add(item);
        notifyDataSetChanged();
    }

    public void clearDataList() {
        dataList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public T getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to getCount()-1.
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it is not tied to the item itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseViewHolder holder = BaseViewHolder.getViewHolder(context, position, convertView, parent, getLayoutId());
        convert(holder, position, getItem(position));
        return holder.getConvertView();
    }
}
