/*
 * Holds one inflated list row and caches the child views found in it, so adapters can set text,
 * colour, images and button state by id with chained calls. The holder is stored as the row view's
 * tag. When the list offers a recycled view, getViewHolder hands back that tag; otherwise it
 * inflates a new row.
 */
package com.zenvedex.regomii.jh.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class BaseViewHolder {

    private final SparseArray<View> mViews;

    private View mConvertView;

    private BaseViewHolder(Context context, int position, int layoutId) {
        this.mViews = new SparseArray<View>();
        // Inflated without a parent, so the root's XML layout params are not resolved against the
        // list.
        this.mConvertView = LayoutInflater.from(context).inflate(layoutId, null);
        this.mConvertView.setTag(this);
    }

    public static BaseViewHolder getViewHolder(Context context, int position, View convertView, ViewGroup parent, int layoutId) {
        if (convertView == null) {
            return new BaseViewHolder(context, position, layoutId);
        }
        return (BaseViewHolder) convertView.getTag();
    }

    public View getConvertView() {
        return this.mConvertView;
    }

    /**
     * The first lookup of an id searches the row with findViewById and stores the result, and
     * later calls for the same id read the cache. The cast is unchecked, so a wrong target type
     * fails at the caller.
     */
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return (T) view;
    }

    public BaseViewHolder setText(int viewId, String value) {
        TextView view = (TextView) getView(viewId);
        view.setText(value);
        return this;
    }

    public BaseViewHolder setTextColor(int viewId, int textColor) {
        TextView view = (TextView) getView(viewId);
        view.setTextColor(textColor);
        return this;
    }

    public BaseViewHolder setImage(int viewId, int resId) {
        ImageView view = (ImageView) getView(viewId);
        view.setImageResource(resId);
        return this;
    }

    public BaseViewHolder setImageButton(int viewId, boolean isUpdate) {
        ImageButton view = (ImageButton) getView(viewId);
        view.setEnabled(isUpdate);
        return this;
    }
}
