/*
 * Builds a non-cancelable dialog from the validation_code_view layout, with one code field and
 * three buttons. Each button sends an action number 0, 1 or 2 to the registered listener. Only
 * action 2 carries the typed code. The dialog stays open after any click until the caller calls
 * dismiss, which also makes the instance single-use.
 */
package com.zenvedex.regomii.jh.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.zenvedex.regomii.jh.R;

/**
 * 输入验证码对话框
 */
public class ValidationCodeDialog implements View.OnClickListener {

    /**
     * action is 0, 1 or 2 for button0, button1 and button2; code is empty except for action 2.
     */
    public interface OnValidationCodeListener {
        void onValidationCode(int action, String code);
    }

    private Activity activity;
    /**
     * Nulled by dismiss, after which show and dismiss do nothing.
     */
    private Dialog mDialog;
    private OnValidationCodeListener validationCodeListener;
    private EditText et_vaildationcode;

    public ValidationCodeDialog(Activity activity) {
        this.activity = activity;
        mDialog = new Dialog(activity, R.style.DialogTheme);
        // Back-press cannot close it, so the dialog stays up until the caller dismisses it.
        mDialog.setCancelable(false);
        Window window = mDialog.getWindow();
        window.setContentView(R.layout.validation_code_view);
        et_vaildationcode = window.findViewById(R.id.et_vaildationcode);
        window.findViewById(R.id.button0).setOnClickListener(this);
        window.findViewById(R.id.button1).setOnClickListener(this);
        window.findViewById(R.id.button2).setOnClickListener(this);
    }

    public void setValidationCodeListener(OnValidationCodeListener validationCodeListener) {
        this.validationCodeListener = validationCodeListener;
    }

    public void show() {
        if (this.mDialog != null && !this.mDialog.isShowing()) {
            this.mDialog.show();
        }
    }

    public void dismiss() {
        if (this.mDialog != null) {
            if (this.mDialog.isShowing()) {
                this.mDialog.dismiss();
            }
            this.mDialog = null;
        }
    }

    /**
     * None of the branches dismisses, so the listener can keep the dialog open, for example after
     * asking for a new code with action 1.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button0:
                if (validationCodeListener != null) {
                    validationCodeListener.onValidationCode(0, "");
                }
                break;
            case R.id.button1:
                if (validationCodeListener != null) {
                    validationCodeListener.onValidationCode(1, "");
                }
                break;
            case R.id.button2:
                if (validationCodeListener != null) {
                    // Trimmed, so surrounding spaces typed by the user never reach the listener.
                    validationCodeListener.onValidationCode(2, et_vaildationcode.getText().toString().trim());
                }
                break;

        }
    }
}
