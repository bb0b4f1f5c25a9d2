/*
 * Shows information pages in a swipeable pager with two dot indicators and a back button. The
 * pager adapter supplies the pages. Page changes recolour the dots, and the screen theme is
 * applied on start and again on every ThemeEvent received while started.
 */
package com.zenvedex.regomii.jh.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zenvedex.regomii.jh.R;
import com.zenvedex.regomii.jh.adapter.InformationViewPageAdapter;
import com.zenvedex.regomii.jh.model.ThemeEvent;
import com.zenvedex.regomii.jh.utils.PreferencesUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InformationActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private ViewPager vp_infomation;
    private ImageView iv_dot1, iv_dot2;
    private InformationViewPageAdapter viewPageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        initView();
    }

    private void initView() {
        vp_infomation = findViewById(R.id.vp_infomation);
        iv_dot1 = findViewById(R.id.iv_dot1);
        iv_dot2 = findViewById(R.id.iv_dot2);

        findViewById(R.id.button_back).setOnClickListener(this);

        viewPageAdapter = new InformationViewPageAdapter(getSupportFragmentManager());
        // The offscreen limit equals the page count, so every page stays alive while swiping
        // instead of being rebuilt.
        vp_infomation.setOffscreenPageLimit(viewPageAdapter.getCount());
        vp_infomation.setAdapter(viewPageAdapter);

        vp_infomation.addOnPageChangeListener(this);
        vp_infomation.setCurrentItem(0);
    }

    /**
     * A stored theme of 0 gives a black background with a white title; any other value gives white
     * with black. Only the container and nav title are recoloured here.
     */
    private void setAppTheme() {
        if (PreferencesUtil.getAppTheme(context)==0) {
            findViewById(R.id.container_layout).setBackgroundColor(resources.getColor(R.color.colorBlack));
            ((TextView) findViewById(R.id.tv_navtitle)).setTextColor(resources.getColor(R.color.colorWhite));
        } else {
            findViewById(R.id.container_layout).setBackgroundColor(resources.getColor(R.color.colorWhite));
            ((TextView) findViewById(R.id.tv_navtitle)).setTextColor(resources.getColor(R.color.colorBlack));
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Only positions 0 and 1 are handled; any further page would leave the dots as they were.
        switch (position) {
            case 0:
                iv_dot1.setImageResource(R.mipmap.dot_green);
                iv_dot2.setImageResource(R.mipmap.dot_gray);
                break;
            case 1:
                iv_dot1.setImageResource(R.mipmap.dot_gray);
                iv_dot2.setImageResource(R.mipmap.dot_green);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_back:
                dismissActivity();
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setAppTheme();
        // Registration lasts from here to onStop, so theme changes made while the screen is
        // visible are applied at once.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread because the handler recolours views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeTheme(ThemeEvent themeEvent) {
        setAppTheme();
    }
}
