/*
 * Builds a non-cancelable dialog with a title, hint, unit label and one text field, from the
 * single_input_view layout. Callers fill the labels through the setters, register a listener and
 * call show. Each click passes the caller's identity number back, so one listener can tell several
 * dialogs apart. Neither button closes the dialog; the listener decides when to call dismiss, and
 * after that the instance cannot be shown again.
 */
package com.zenvedex.regomii.jh.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvedex.regomii.jh.R;

/**
 * 文字输入对话框
 */
public class SingleInputDialog implements View.OnClickListener {
    public interface OnSingleInputListener {
        /**
         * 单文本输入窗口触发事件
         *
         * @param identity 对话框的识别唯一标识
         * @param result   点击的按钮标识
         * @param content  文本内容
         */
        void onSingleInput(int identity, int result, String content);
    }

    /**
     * Passed back unchanged in every callback so a shared listener knows which dialog fired.
     */
    private int identity;//识别标识
    private Activity activity;
    /**
     * Set to null by dismiss, after which show does nothing.
     */
    private Dialog mDialog;
    private TextView tv_title;//标题内容
    private EditText editText1;//输入内容框
    private TextView tv_hint;//提示
    private TextView tv_unit;//单位
    private OnSingleInputListener onSingleInputListener;

    public SingleInputDialog(Activity activity, int identity) {
        this.activity = activity;
        this.identity = identity;
        mDialog = new Dialog(activity, R.style.DialogTheme);
        // Not cancelable, so the dialog closes only when code calls dismiss.
        mDialog.setCancelable(false);
        Window window = mDialog.getWindow();
        window.setContentView(R.layout.single_input_view);
        editText1 = window.findViewById(R.id.editText1);
        tv_title = window.findViewById(R.id.tv_title);
        tv_hint = window.findViewById(R.id.tv_hint);
        tv_unit = window.findViewById(R.id.tv_unit);
        window.findViewById(R.id.button0).setOnClickListener(this);
        window.findViewById(R.id.button1).setOnClickListener(this);
    }

    public void setTitle(String title) {
        tv_title.setText(title);

    }

    public void setHint(String hint) {
        tv_hint.setText(hint);

    }

    public void setUnit(String unit) {
        tv_unit.setText(unit);

    }

    /**
     * Fills the field and moves the cursor to the end of the text, so typing appends rather than
     * inserting at the start.
     */
    public void setDefaultData(String content) {
        editText1.setText(content);
        editText1.setSelection(editText1.getText().length());
    }

    public void setOnSingleInputListener(OnSingleInputListener onSingleInputListener) {
        this.onSingleInputListener = onSingleInputListener;
    }

    public void show() {
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    /**
     * Hides the dialog if it is showing and drops the reference; calling it twice is harmless.
     */
    public void dismiss() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = null;
        }
    }

    /**
     * button0 reports result 0 with an empty string and ignores any typed text; button1 reports 1
     * with the field's text trimmed, so "  42 " arrives as "42". Neither branch dismisses.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button0:
                if (onSingleInputListener != null) {
                    onSingleInputListener.onSingleInput(identity, 0, "");
                }
                break;
            case R.id.button1:
                if (onSingleInputListener != null) {
                    onSingleInputListener.onSingleInput(identity, 1, editText1.getText().toString().trim());
                }
                break;
        }
    }
}
