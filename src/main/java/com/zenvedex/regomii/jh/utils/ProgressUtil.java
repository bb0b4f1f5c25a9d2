package com.zenvedex.regomii.jh.utils;

import android.app.Activity;

import com.zenvedex.regomii.jh.view.LoadingDialog;
import com.zenvedex.regomii.jh.view.ProgressDialog;

public class ProgressUtil {
    /**
     * Only the most recently shown dialog is kept; showing another closes it first.
     * dismissProgress does nothing if showProgress was never called.
     */
    private static ProgressDialog mProgressDialog;

    public static void showProgress(Activity activity, String msg) {
        dismissProgress();
        mProgressDialog = new LoadingDialog(activity, msg);
        mProgressDialog.show();
    }

    public static void dismissProgress() {
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }

}
