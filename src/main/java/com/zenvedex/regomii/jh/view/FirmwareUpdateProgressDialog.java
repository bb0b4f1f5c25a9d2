/*
 * Non-cancellable dialog showing a title, a device label, a progress bar and a percentage text
 * during a firmware update. Set the maximum with setMaxLength before reporting progress. dismiss
 * clears the dialog reference, so the instance cannot be shown again.
 */
package com.zenvedex.regomii.jh.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvedex.regomii.jh.R;

public class FirmwareUpdateProgressDialog {
    private Activity activity;
    private Dialog mDialog;
    private TextView tv_updatetitle, tv_updatedevice, tv_updateprogress;
    private ProgressBar pb_updateprogress;

    public FirmwareUpdateProgressDialog(Activity activity) {
        this.activity = activity;
        mDialog = new Dialog(this.activity, R.style.DialogTheme);
        mDialog.setCancelable(false);

        Window window = mDialog.getWindow();
        window.setContentView(R.layout.firmware_update_progress_view);
        tv_updatetitle = window.findViewById(R.id.tv_updatetitle);
        tv_updatedevice = window.findViewById(R.id.tv_updatedevice);
        tv_updateprogress = window.findViewById(R.id.tv_updateprogress);
        pb_updateprogress = window.findViewById(R.id.pb_updateprogress);
    }

    public void setMaxLength(int length) {
        pb_updateprogress.setMax(length);
    }

    public void setProgressTitle(String title) {
        tv_updatetitle.setText(title);
    }

    public void setProgressDevice(String device) {
        tv_updatedevice.setText(device);
    }

    public void setProgress(int progress) {
        pb_updateprogress.setProgress(progress);
        // The percentage is the raw argument divided by the bar's max, truncated: 37 of 120 gives
        // 30%. The text uses the unclamped argument, so 150 of 120 reads 125%. With a max of 0,
        // progress 0 reads 0% and any positive progress reads 2147483647%.
        tv_updateprogress.setText((int) ((progress * 1.0 / pb_updateprogress.getMax()) * 100) + "%");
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

}
