/*
 * Shows short toasts built from a custom layout, placed 60 dp above the bottom of the screen. Only
 * the latest toast is kept, in a static field.
 */
package com.zenvedex.regomii.jh.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvedex.regomii.jh.R;
import com.zenvedex.utils.ScreenUtil;

public class ToastUtil {

    private static Toast mToast;

    private ToastUtil() {
        throw new UnsupportedOperationException("can not be instantiated");
    }

    public static void show(Context context, String content) {

        // Cancelling the previous toast first stops messages from queuing behind each other; every
        // call then creates a fresh Toast.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = new Toast(context);
        View view = LayoutInflater.from(context).inflate(R.layout.toast_view, null);
        TextView tv = view.findViewById(R.id.tv_message_toast);
        tv.setText(content);
        mToast.setView(view);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.BOTTOM, 0, ScreenUtil.dip2px(context, 60));
        mToast.show();

    }

}
