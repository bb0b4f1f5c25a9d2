/*
 * Drives the Information screen opened from the home screen's menu and checks two of its jobs.
 * Choosing the light theme is saved and recolours the screen that is already showing. Connecting
 * another panel drops the current connection and goes back to the device list. Each test starts
 * from the same opened screen built in the @Before method and ends by closing every activity the
 * driver opened.
 */
package com.zenvedex.regomii.jh;

import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.zenvedex.db.DeviceDAO;
import com.zenvedex.regomii.jh.activity.BluetoothListActivity;
import com.zenvedex.regomii.jh.activity.InformationActivity;
import com.zenvedex.regomii.jh.activity.LauncherActivity;
import com.zenvedex.regomii.jh.utils.PreferencesUtil;
import com.zenvedex.netprotocol.BLEProxy;
import com.zenvedex.stubs.FirmwareServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InformationOneJobTest {
    private LauncherActivity home;
    private InformationActivity information;

    /**
     * Order matters: the firmware server and panel are set up before the home screen opens, the
     * menu tap starts the Information screen, and AppDriver.next() creates it. The final 200 ms
     * run lets its first work settle before a test acts.
     */
    @Before
    public void openInformation() throws Exception {
        FirmwareServer.shared();
        AppDriver.panel();
        home = AppDriver.openHome();
        home.findViewById(R.id.tv_meun_info).performClick();
        information = (InformationActivity) AppDriver.next();
        AppDriver.run(200);
    }

    @After
    public void close() {
        AppDriver.closeAll();
    }

    @Test
    public void choosingLightStoresItAndTheOpenScreenRecolours() {
        information.findViewById(R.id.rb_theme_light).performClick();
        // Theme value 1 is what the light button stores. The colour checks below read views of the
        // screen that was already open, so the change has to apply without reopening it.
        assertEquals(1, PreferencesUtil.getAppTheme(RuntimeEnvironment.getApplication()));
        assertEquals(RuntimeEnvironment.getApplication().getResources().getColor(R.color.colorWhite),
                ((ColorDrawable) information.findViewById(R.id.container_layout).getBackground()).getColor());
        assertEquals(RuntimeEnvironment.getApplication().getResources().getColor(R.color.colorBlack),
                ((TextView) information.findViewById(R.id.tv_navtitle)).getCurrentTextColor());
    }

    @Test
    public void connectingAnotherPanelGoesBackToTheDeviceList() {
        // The device is marked as directly connected first, so the test can see that leaving it
        // clears the flag again.
        DeviceDAO.updateDeviceDirectConnection(RuntimeEnvironment.getApplication(), AppDriver.PANEL_MAC, true);
        information.findViewById(R.id.button_connect_other).performClick();
        // The home screen closing is the signal that the disconnect is done; only then are the
        // connection state, the stored flag and the next screen checked.
        AppDriver.until(home::isFinishing);
        assertFalse(BLEProxy.getInstance().isConnected(AppDriver.PANEL_MAC));
        assertFalse(DeviceDAO.getDevice(RuntimeEnvironment.getApplication(), AppDriver.PANEL_MAC).isDirectconnection());
        assertTrue(AppDriver.next() instanceof BluetoothListActivity);
    }
}
