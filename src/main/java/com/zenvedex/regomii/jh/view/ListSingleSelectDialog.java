/*
 * Non-cancellable dialog listing strings with one selectable row, tagged with a caller-chosen
 * identity so one listener can tell several dialogs apart. setDataList fills the adapter and sets
 * the initial row. Tapping a row moves the selection both here and in the adapter. button1 reports
 * -1 and button2 reports the current row. Neither button closes the dialog, so the caller has to
 * call dismiss.
 */
package com.zenvedex.regomii.jh.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvedex.regomii.jh.R;
import com.zenvedex.regomii.jh.adapter.SingleSelectAdapter;

import java.util.ArrayList;
import java.util.List;

public class ListSingleSelectDialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    private Activity activity;
    private Dialog mDialog;
    private int identity;
    private TextView tv_title;
    private LinearLayout layout_container;
    private ListView listview_select;
    private SingleSelectAdapter singleSelectAdapter;
    private OnListSingleSelectListener onListSingleSelectListener;
    /**
     * Index of the chosen row, or -1 when none has been chosen; button2 passes this value on.
     */
    private int selectrow = -1;

    public ListSingleSelectDialog(Activity activity, int identity, String title) {
        this.activity = activity;
        this.identity = identity;
        mDialog = new Dialog(this.activity, R.style.DialogTheme);
        mDialog.setCancelable(false);

        Window window = mDialog.getWindow();
        window.setContentView(R.layout.list_single_select_view);
        tv_title = window.findViewById(R.id.tv_title);
        tv_title.setText(title);

        layout_container = window.findViewById(R.id.layout_container);
        listview_select = window.findViewById(R.id.listview_select);
        listview_select.setOnItemClickListener(this);
        // The adapter starts empty, is built with the application context, and is filled later by
        // setDataList.
        singleSelectAdapter = new SingleSelectAdapter(this.activity.getApplicationContext(), new ArrayList<String>());
        listview_select.setAdapter(singleSelectAdapter);

        window.findViewById(R.id.button1).setOnClickListener(this);
        window.findViewById(R.id.button2).setOnClickListener(this);

    }

    public void show() {
        if (mDialog != null) {
            if (!mDialog.isShowing()) {
                mDialog.show();
            }
        }
    }

    public void dismiss() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = null;
        }
    }

    public void setHeight(int height) {
        // layout_container's params must be LinearLayout.LayoutParams or this cast throws. The
        // height is in pixels and replaces whatever height the layout declared.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout_container.getLayoutParams();

        lp.height = height;
        layout_container.setLayoutParams(lp);
    }

    public void setDataList(List<String> dataList, int selectrow) {
        // The row is stored as given, without checking it against the list size, and -1 means
        // nothing is selected.
        this.selectrow = selectrow;
        singleSelectAdapter.clearDataList();
        singleSelectAdapter.addDataList(dataList);
        singleSelectAdapter.setSelectrow(selectrow);
    }

    @Override
    public void onClick(View v) {
        // button1 reports -1 whatever is selected. button2 reports selectrow, which is still -1 if
        // no row was ever set or tapped.
        switch (v.getId()) {
            case R.id.button1:
                if (onListSingleSelectListener != null) {
                    onListSingleSelectListener.onListSingleSelect(identity, -1);
                }
                break;
            case R.id.button2:
                if (onListSingleSelectListener != null) {
                    onListSingleSelectListener.onListSingleSelect(identity, selectrow);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectrow = position;
        singleSelectAdapter.setSelectrow(position);
    }

    public void setOnListSingleSelectListener(OnListSingleSelectListener onListSingleSelectListener) {
        this.onListSingleSelectListener = onListSingleSelectListener;
    }

    public interface OnListSingleSelectListener {
        void onListSingleSelect(int identity, int selectrow);
    }
}
