/*
 * A dialog-style screen that shows a hint message. Back-key presses and outside taps do not close
 * it; it closes itself when a DismissDialogEvent of type 0 arrives on EventBus while it is
 * started.
 */
package com.zenvedex.regomii.jh.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.zenvedex.regomii.jh.R;
import com.zenvedex.regomii.jh.model.DismissDialogEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProgressDialogActivity extends BaseActivity {

    private TextView tv_msg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_dialog);
        //点击外部区域不关闭
        setFinishOnTouchOutside(false);
        // The message comes from the "hintmsg" extra; a missing bundle or key leaves the text
        // empty.
        Bundle bundle = getBundle();
        String strMsg = "";
        if (bundle != null){
            strMsg = bundle.getString("hintmsg","");
        }
        tv_msg = findViewById(R.id.tv_msg);
        tv_msg.setText(strMsg);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses go nowhere: returning false without calling super in both onKeyDown and
        // onKeyUp skips the base Activity's back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //点击返回
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //松起返回
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);

    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDismissDialog(DismissDialogEvent dismissDialogEvent) {
        // Events of any other type are ignored, and events posted while the screen is stopped are
        // not received.
        if (dismissDialogEvent.getType() == 0){
            dismissActivity();
        }
    }

}
