/*
 * Base for the app's fragments: once attached it caches the application context, the
 * MainApplication instance and resources, and offers a plain way to open an activity; the fields
 * stay null until onAttach.
 */
package com.zenvedex.regomii.jh.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;

import com.zenvedex.regomii.jh.MainApplication;

/**
 * 基类Fragment
 */
public class BaseFragment extends Fragment {
    public final String TAG = getClass().getSimpleName();

    protected Context context;

    protected MainApplication mainApplication;

    protected Resources resources;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The application context, so holding it does not keep the activity alive.
        this.context = context.getApplicationContext();
        mainApplication = MainApplication.getInstance();
        resources = context.getResources();
    }

    protected void startNewActivity(Class<? extends Activity> newActivity) {
        startActivity(new Intent(getActivity(), newActivity));
    }
}
