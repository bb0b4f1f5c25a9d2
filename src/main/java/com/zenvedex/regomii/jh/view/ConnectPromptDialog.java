/*
 * Asks in a non-cancellable dialog whether to connect to the given BLE device, with the device
 * name filled into a string resource. Each of the three buttons sends its result code and the same
 * device to the registered listener, then closes the dialog. dismiss clears the dialog reference,
 * so show does nothing afterwards and a new instance is needed.
 */
package com.zenvedex.regomii.jh.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zenvedex.model.BLEDevice;
import com.zenvedex.regomii.jh.R;

public class ConnectPromptDialog implements View.OnClickListener {
	private Activity activity;
	private Dialog mDialog;
	private TextView tv_message;
	private OnConnectPromptListener onConnectPromptListener;
	private BLEDevice bleDevice;

	/**
	 * result is 0 for button_no, 1 for button_yes and 2 for button_alway.
	 */
	public interface OnConnectPromptListener {
		void onConnectPrompt(int result, BLEDevice bleDevice);
	}

	public void setOnConnectPromptListener(OnConnectPromptListener onConnectPromptListener) {
		this.onConnectPromptListener = onConnectPromptListener;
	}

	public ConnectPromptDialog(Activity activity, BLEDevice bleDevice) {
		this.activity = activity;
		this.bleDevice = bleDevice;
		mDialog = new Dialog(this.activity, R.style.DialogTheme);
		mDialog.setCancelable(false);

		Window window = mDialog.getWindow();

		// 设置显示内容
		window.setContentView(R.layout.connect_prompt_view);
		tv_message = window.findViewById(R.id.tv_message);
		String mes=activity.getString(R.string.title_connect_device);
		// The resource text is used as a format pattern. It needs one placeholder such as %s for
		// the name, and any further placeholder throws MissingFormatArgumentException.
		tv_message.setText(String.format(mes, bleDevice.getName()));

		window.findViewById(R.id.button_no).setOnClickListener(this);
		window.findViewById(R.id.button_yes).setOnClickListener(this);
		window.findViewById(R.id.button_alway).setOnClickListener(this);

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

	@Override
	public void onClick(View v) {
		// The listener runs before dismiss, so during the callback the dialog is still on screen.
		// With no listener set, a click only closes the dialog.
		switch (v.getId()) {
		case R.id.button_no:
			if (onConnectPromptListener != null) {
				onConnectPromptListener.onConnectPrompt(0, bleDevice);
			}
			dismiss();
			break;
		case R.id.button_yes:
			if (onConnectPromptListener != null) {
				onConnectPromptListener.onConnectPrompt(1, bleDevice);
			}
			dismiss();
			break;
			
		case R.id.button_alway:
			if (onConnectPromptListener != null) {
				onConnectPromptListener.onConnectPrompt(2, bleDevice);
			}
			dismiss();
			break;
		default:
			break;
		}
	}
	

}
