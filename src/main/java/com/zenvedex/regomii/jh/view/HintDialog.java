/*
 * Non-cancellable dialog with a message and one button whose label the caller supplies. Tapping
 * the button only closes the dialog; no listener exists, so callers are not told of the tap.
 */
package com.zenvedex.regomii.jh.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zenvedex.regomii.jh.R;

public class HintDialog implements View.OnClickListener {
	private Activity activity;
	private Dialog mDialog;
	private TextView tv_message;
	private Button button1;

	public HintDialog(Activity activity, String message, String buttonName) {
		this.activity = activity;
		mDialog = new Dialog(this.activity, R.style.DialogTheme);
		mDialog.setCancelable(false);

		Window window = mDialog.getWindow();
		// 设置显示内容
		window.setContentView(R.layout.hint_view);
		tv_message = window.findViewById(R.id.tv_message);
		button1 = window.findViewById(R.id.button1);

		tv_message.setText(message);
		button1.setText(buttonName);
		button1.setOnClickListener(this);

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
			// Clearing mDialog turns later show and dismiss calls into no-ops, so a dismissed
			// instance cannot be shown again.
			mDialog = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button1:
			dismiss();
			break;

		default:
			break;
		}
	}

}
