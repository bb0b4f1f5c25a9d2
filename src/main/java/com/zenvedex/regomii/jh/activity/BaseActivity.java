/*
 * Base activity that fills shared fields in onCreate and logs each lifecycle step under the tag
 * "activity" with the concrete subclass name. Its helpers build an explicit Intent to another
 * activity class, optionally attach a Bundle of extras, and start it, either for a result or
 * followed by finishing the current one. Subclasses must call super.onCreate before using the
 * protected fields, since they stay null until then.
 */
package com.zenvedex.regomii.jh.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvedex.regomii.jh.MainApplication;
import com.zenvedex.utils.LogUtil;

/**
 * 基类Activity
 */

public class BaseActivity extends AppCompatActivity {
    /**
     * 类的名称
     */
    public final String TAG = getClass().getSimpleName();
    /**
     * 上下文
     */
    protected Context context;
    /**
     * 全局
     */
    protected MainApplication mainApplication;

    protected Resources resources;

    protected LayoutInflater layoutInflater;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the application context, not this activity, so it outlives the screen but
        // carries no activity theme for views or dialogs.
        context = getApplicationContext();
        // Same object as the static instance in MainApplication; it is null only if read before
        // the application's onCreate.
        mainApplication = MainApplication.getInstance();
        resources = this.getResources();
        layoutInflater = getLayoutInflater();
    }

    /**
     * onStart
     */
    @Override
    protected void onStart() {
        // Each lifecycle override logs before calling through to super and adds no other
        // behaviour.
        LogUtil.i("activity", "===onStart===" + this.getClass().getSimpleName());
        super.onStart();
    }

    /**
     * onResume
     */
    @Override
    protected void onResume() {
        LogUtil.i("activity", "===onResume===" + this.getClass().getSimpleName());
        super.onResume();
    }

    @Override
    protected void onPause() {
        LogUtil.i("activity", "====onPause===" + this.getClass().getSimpleName());
        super.onPause();
    }

    /**
     * 重启了
     */
    @Override
    protected void onRestart() {
        LogUtil.i("activity", "===onRestart===" + this.getClass().getSimpleName());
        super.onRestart();
    }

    @Override
    protected void onStop() {
        LogUtil.i("activity", "onStop===" + this.getClass().getSimpleName());
        super.onStop();
    }

    /**
     * onDestroy
     */
    @Override
    protected void onDestroy() {
        LogUtil.i("activity", "onDestroy===" + this.getClass().getSimpleName());
        super.onDestroy();
    }

    /**
     * The finishing helpers close the screen only through this method, so a subclass can override
     * it to change how they finish.
     */
    protected void dismissActivity() {
        finish();
    }

    /**
     * 获取传递过来的参数
     */
    protected Bundle getBundle() {
        Intent intent = getIntent();
        // Returns null both when there is no intent and when the intent carries no extras, so
        // callers must check for null.
        if (intent == null) return null;
        return intent.getExtras();
    }

    /**
     * requestCode is passed unchanged to startActivityForResult and comes back in onActivityResult
     * to identify this launch.
     */
    protected void startNewActivityForResult(
            Class<? extends Activity> newActivity, int requestCode) {
        Intent intent = new Intent(this, newActivity);
        startActivityForResult(intent, requestCode);
    }

    protected void startNewActivityForResult(
            Class<? extends Activity> newActivity, Bundle bundle, int requestCode) {
        Intent intent = new Intent(this, newActivity);
        intent.putExtras(bundle);
        startActivityForResult(intent, requestCode);
    }

    protected void startNewActivity(Class<? extends Activity> newActivity,
                                    Bundle bundle) {
        Intent intent = new Intent(this, newActivity);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    protected void startNewActivity(Class<? extends Activity> newActivity) {
        Intent intent = new Intent(this, newActivity);
        startActivity(intent);
    }

    /**
     * The start is requested before finish, so the new activity takes this one's place and Back
     * does not return to it.
     */
    protected void startNewActivityFinish(Class<? extends Activity> newActivity) {
        Intent intent = new Intent(this, newActivity);
        startActivity(intent);
        dismissActivity();
    }

    protected void startNewActivityFinish(Class<? extends Activity> newActivity,
                                          Bundle bundle) {
        Intent intent = new Intent(this, newActivity);
        intent.putExtras(bundle);
        startActivity(intent);
        dismissActivity();
    }

    /**
     * Returns this activity, useful inside anonymous classes where this names the inner object.
     */
    protected Activity getActivity() {
        return this;
    }
}
