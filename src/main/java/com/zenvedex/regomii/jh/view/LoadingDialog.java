/*
 * Loading dialog behind ProgressDialog with an optional message: a null or empty msg hides the
 * text view entirely. The dialog cannot be cancelled by the user, so it stays until dismiss is
 * called.
 */
package com.zenvedex.regomii.jh.view;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zenvedex.regomii.jh.R;

public class LoadingDialog extends ProgressDialog {
	private Activity activity;
	private Dialog mDialog;
	private TextView tv_msg;

	public LoadingDialog(Activity activity,String msg) {
		this.activity = activity;
		mDialog = new Dialog(this.activity, R.style.DialogTheme);
		mDialog.setCancelable(false);

		Window window = mDialog.getWindow();
		// 设置显示内容
		window.setContentView(R.layout.loading_view);
		tv_msg = window.findViewById(R.id.tv_msg);
		if(TextUtils.isEmpty(msg)){
			tv_msg.setVisibility(View.GONE);
		}else {
			tv_msg.setVisibility(View.VISIBLE);
			tv_msg.setText(msg);
		}
	}

	@Override
	public void show() {
		if (mDialog != null) {
			if (!mDialog.isShowing()) {
				mDialog.show();
			}
		}
	}

	@Override
	public void dismiss() {
		if (mDialog != null) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			// Clearing the reference lets ProgressUtil call dismiss again on an already closed
			// dialog without effect, and makes show a no-op afterwards.
			mDialog = null;
		}
	}
}
