/*
 * Builds a yes/no confirmation dialog from the prompt_view layout, showing one message and an
 * optional second line. The constructor wires both buttons to this object. onClick reports the
 * choice to the registered listener and then dismisses. Because dismiss drops the Dialog
 * reference, each instance can be shown and answered only once.
 */
package com.zenvedex.regomii.jh.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zenvedex.regomii.jh.R;

/**
 * Also acts as the click handler for its own two buttons, so only the ids handled in onClick
 * trigger a result.
 */
public class PromptDialog implements View.OnClickListener {
    public interface OnPromptListener {
        /**
         * 询问对话框触发的事件
         *
         * @param result 询问的结果 :0 否  1 是
         */
        void onPrompt(int result);
    }

    /**
     * Kept alongside the dialog; the Dialog itself is built on this activity's context.
     */
    private Activity activity;
    /**
     * Set to null by dismiss, which turns later show and dismiss calls into no-ops.
     */
    private Dialog mDialog;
    private OnPromptListener onPromptListener;
    private TextView tv_message1;
    private TextView tv_message2;

    public PromptDialog(Activity activity, String message) {
        this.activity = activity;
        mDialog = new Dialog(activity, R.style.DialogTheme);
        // Back-press and outside taps cannot close it, so the only way out is one of the two
        // buttons, and the listener always gets a result.
        mDialog.setCancelable(false);
        Window window = this.mDialog.getWindow();
        window.setContentView(R.layout.prompt_view);
        tv_message1 = window.findViewById(R.id.tv_message);
        tv_message2 = window.findViewById(R.id.tv_message2);
        tv_message1.setText(message);
        // The second message line stays hidden until setSubMessage supplies text.
        tv_message2.setVisibility(View.GONE);
        window.findViewById(R.id.button_no).setOnClickListener(this);
        window.findViewById(R.id.button_yes).setOnClickListener(this);
    }

    /**
     * Fills in and reveals the secondary line; call it before or after show, as the view already
     * exists.
     */
    public void setSubMessage(String message) {
        tv_message2.setText(message);
        tv_message2.setVisibility(View.VISIBLE);
    }

    /**
     * Optional: without a listener, a click still closes the dialog but reports nothing.
     */
    public void setOnPromptListener(OnPromptListener onPromptListener) {
        this.onPromptListener = onPromptListener;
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
     * Reports 0 for the "no" button and 1 for "yes", always before dismissing, so the listener
     * runs while the dialog is still on screen.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_no:
                if (this.onPromptListener != null) {
                    this.onPromptListener.onPrompt(0);
                }
                dismiss();
                break;
            case R.id.button_yes:
                if (this.onPromptListener != null) {
                    this.onPromptListener.onPrompt(1);
                }
                dismiss();
                break;
        }
    }

}
