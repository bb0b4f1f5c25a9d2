/*
 * onStart applies the stored theme and registers for ThemeEvent; setAppTheme colours the titles,
 * radio labels and radio tints white for dark or black for light, then checks the matching button.
 * Choosing a different button stores it and posts ThemeEvent, which comes back here to recolour;
 * the connect-other button posts ConnectOtherDeviceEvent and closes the activity.
 */
package com.zenvedex.regomii.jh.fragment;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.widget.CompoundButtonCompat;

import com.zenvedex.regomii.jh.R;
import com.zenvedex.regomii.jh.model.ConnectOtherDeviceEvent;
import com.zenvedex.regomii.jh.model.ThemeEvent;
import com.zenvedex.regomii.jh.utils.PreferencesUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * First information page: the app theme, dark (0) or light (1), and leaving this panel for
 * another one.
 */
public class InformationOneFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    private RadioGroup rg_theme;
    private TextView tv_theme_title, tv_device_title;
    private RadioButton rb_theme_dark, rb_theme_light;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.information_one_fragment, container, false);
        rg_theme = view.findViewById(R.id.rg_theme);
        tv_theme_title = view.findViewById(R.id.tv_theme_title);
        tv_device_title = view.findViewById(R.id.tv_device_title);
        rb_theme_dark = view.findViewById(R.id.rb_theme_dark);
        rb_theme_light = view.findViewById(R.id.rb_theme_light);
        rg_theme.setOnCheckedChangeListener(this);
        view.findViewById(R.id.button_connect_other).setOnClickListener(this);
        return view;
    }

    private void setAppTheme() {
        // context is set in BaseFragment.onAttach, so this runs only once attached.
        int theme = PreferencesUtil.getAppTheme(context);
        // Theme 0 gives white text, any other value black.
        int textColor = resources.getColor(theme == 0 ? R.color.colorWhite : R.color.colorBlack);
        for (TextView textView : new TextView[]{tv_theme_title, tv_device_title, rb_theme_dark, rb_theme_light}) {
            textView.setTextColor(textColor);
        }
        CompoundButtonCompat.setButtonTintList(rb_theme_dark, ColorStateList.valueOf(textColor));
        CompoundButtonCompat.setButtonTintList(rb_theme_light, ColorStateList.valueOf(textColor));
        // check fires onCheckedChanged, which returns early because the theme already matches the
        // stored one, so no event loops back.
        rg_theme.check(theme == 0 ? R.id.rb_theme_dark : R.id.rb_theme_light);
        // Skips the radio animation so a re-applied theme shows at once.
        rg_theme.jumpDrawablesToCurrentState();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any id other than the dark button, including -1 from a cleared group, maps to light (1).
        int theme = checkedId == R.id.rb_theme_dark ? 0 : 1;
        if (theme == PreferencesUtil.getAppTheme(context)) {
            return;
        }
        PreferencesUtil.setAppTheme(context, theme);
        // Open screens that subscribe recolour now; the others read the stored theme in onStart.
        EventBus.getDefault().post(new ThemeEvent());
    }

    /**
     * LauncherActivity, below this screen, disconnects and opens the device list.
     */
    @Override
    public void onClick(View v) {
        EventBus.getDefault().post(new ConnectOtherDeviceEvent());
        getActivity().finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        setAppTheme();
        // Registered only between onStart and onStop; theme changes made while stopped are picked
        // up by the setAppTheme call above.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeTheme(ThemeEvent event) {
        setAppTheme();
    }
}
