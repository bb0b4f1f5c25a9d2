package com.zenvedex.regomii.jh;

import com.zenvedex.db.DeviceDAO;
import com.zenvedex.regomii.jh.activity.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class ConnectJobTest {

    @Test
    public void tappingThePanelLogsInSavesItAndOpensHome() {
        AppDriver.panel();
        LauncherActivity home = AppDriver.openHome();
        assertNotNull(home);
        assertEquals(AppDriver.PANEL_MAC, DeviceDAO.getLastConnectedDevice(RuntimeEnvironment.getApplication()).getDevicemac());
    }
}
