/*
 * Drives the hidden advanced firmware page of the app against a PanelStandIn and the shared
 * FirmwareServer; the page is reached from the information page by five quick taps. PanelFirmware
 * records each update start the panel receives, so tests read its bytes after a run, and AppDriver
 * closes every activity after each test. The tests cover the tap window, choosing a firmware
 * package, forced updates, which need the panel to report protocol 1307, and an update that keeps
 * running after the page is left.
 */
package com.zenvedex.regomii.jh;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.regomii.jh.activity.AdvanceFirmwareUpdateActivity;
import com.zenvedex.regomii.jh.activity.InformationActivity;
import com.zenvedex.stubs.FirmwareServer;
import com.zenvedex.stubs.PanelFirmware;
import com.zenvedex.stubs.PanelStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zenvedex.regomii.jh.InformationUpdateTest.confirmAndFollow;
import static com.zenvedex.regomii.jh.InformationUpdateTest.firmwareNames;
import static com.zenvedex.regomii.jh.InformationUpdateTest.rows;
import static com.zenvedex.regomii.jh.InformationUpdateTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdvanceFirmwareUpdateTest {
    private static final String NORMAL = "This is a normal update.", FORCED = "This is a forced update.";
    private PanelStandIn panel;
    private PanelFirmware firmware;

    @Before
    public void panelAndServer() throws Exception {
        FirmwareServer.shared();
        panel = AppDriver.panel();
        firmware = new PanelFirmware(panel);
        // The storage permission comes from InformationUpdateTest and is granted before any page
        // opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(InformationUpdateTest.STORAGE);
    }

    @After
    public void closeApp() {
        AppDriver.closeAll();
    }

    @Test
    public void fiveQuickTapsOpenAdvancedWhichUpdatesFromTheNewestPackage() {
        InformationActivity info = InformationUpdateTest.openPageTwo();
        View hidden = info.findViewById(R.id.ib_advupdate);
        AppDriver.run(2000); // the taps' 2 s window starts past the clock's first 2 s, as on any device
        // Five taps 600 ms apart span 2.4 s, longer than the 2 s window, so they must open
        // nothing.
        for (int i = 0; i < 5; i++) {
            hidden.performClick();
            AppDriver.run(600);
        }
        // Another 2 s passes, so the slow taps fall outside the window of the five fast taps that
        // follow.
        AppDriver.run(2000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        AdvanceFirmwareUpdateActivity advanced = tapFiveTimes(hidden);
        ListView list = InformationUpdateTest.versions(advanced);

        // By default the newest package is shown, with its three firmware rows in this order.
        assertEquals("Package 2.x", text(advanced.getWindow().getDecorView(), R.id.tv_packagename));
        assertEquals(Arrays.asList("Vision panel 2.05", "Master module 2.01", "Inverter 1.02"), rows(list));
        list.getChildAt(0).findViewById(R.id.bt_update).performClick();
        confirmAndFollow(NORMAL);
        assertEquals("Firmware updated successfully", AppDriver.lastToast());
        // Byte 1 of the first recorded start is 1 for this normal update, against 3 for the forced
        // one below.
        assertEquals(1, firmware.getStarts().get(0)[1]);
    }

    @Test
    public void theChosenPackageDecidesForcedUpdatesWhichNeedProtocol1307() {
        AdvanceFirmwareUpdateActivity advanced = tapFiveTimes(InformationUpdateTest.openPageTwo().findViewById(R.id.ib_advupdate));
        ListView list = InformationUpdateTest.versions(advanced);
        TextView packageName = advanced.findViewById(R.id.tv_packagename);

        // With -1 the dialog is cancelled, so the name stays Package 2.x, and the dialog lists
        // both packages, newest first.
        assertEquals(Arrays.asList("Package 2.x", "Package 1.x"), choosePackage(advanced, -1));
        assertEquals("Package 2.x", packageName.getText().toString());
        choosePackage(advanced, 1);
        assertEquals("Package 1.x", packageName.getText().toString());
        // The rows reload after a package change, so the test waits until they show the 1.x file
        // names.
        AppDriver.until(() -> firmwareNames(list).equals(Arrays.asList("1.08.bin", "1.12.bin", "1.03.bin")));

        View vision = list.getChildAt(0).findViewById(R.id.bt_update);
        vision.performClick();
        // Row 0 of Package 1.x is a forced update, and confirming it while the panel reports an
        // older protocol only shows a toast. The normal row 2 is then declined, so no start
        // reaches the panel.
        assertEquals(FORCED, text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_message2));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_yes).performClick();
        assertEquals("The panel does not support forced updates", AppDriver.lastToast());
        list.getChildAt(2).findViewById(R.id.bt_update).performClick();
        assertEquals(NORMAL, text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_message2));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_no).performClick();
        assertTrue(firmware.getStarts().isEmpty());

        panel.setProtocolVersion(1307);
        // The app reads the new version on a real-time poller, hence the 30 s limit.
        AppDriver.until(() -> ProtocolConstant.Protocol_Version >= 1307, 30000);
        vision.performClick();
        confirmAndFollow(FORCED);
        assertEquals("Firmware updated successfully", AppDriver.lastToast());
        byte[] start = firmware.getStarts().get(0);
        // Checks start byte 1, bytes 38 and 39 read as one big-endian value, and byte 40.
        assertEquals(Arrays.asList(3, 0x001B, 1), Arrays.asList((int) start[1], (start[38] & 0xFF) << 8 | (start[39] & 0xFF), (int) start[40]));
    }

    @Test
    public void anAdvancedUpdateGoesOnInTheBackground() {
        InformationActivity info = InformationUpdateTest.openPageTwo();
        InformationUpdateTest.versions(info); // the page's own firmware request has ended before it is covered
        AdvanceFirmwareUpdateActivity advanced = tapFiveTimes(info.findViewById(R.id.ib_advupdate));
        InformationUpdateTest.versions(advanced).getChildAt(0).findViewById(R.id.bt_update).performClick();
        // The toast count is taken before leaving the page, so the wait below needs a toast shown
        // after the page is gone.
        int toasts = ShadowToast.shownToastCount();
        InformationUpdateTest.confirmAndLeaveAt(advanced, "Transferring firmware");
        AppDriver.until(() -> ShadowToast.shownToastCount() > toasts, 30000);
        assertEquals("Firmware updated successfully", AppDriver.lastToast());
    }

    /**
     * No looper time runs between the taps, so all five fall inside the window; cover pauses and
     * stops the information page as the new page comes up.
     */
    private static AdvanceFirmwareUpdateActivity tapFiveTimes(View hidden) {
        for (int i = 0; i < 5; i++) {
            hidden.performClick();
        }
        return (AdvanceFirmwareUpdateActivity) AppDriver.cover();
    }

    /** Opens the package dialog, picks a row (-1: cancel) and returns the names it listed. */
    private static List<String> choosePackage(AdvanceFirmwareUpdateActivity advanced, int row) {
        // Tapping the package row opens the selection dialog, which is then the latest dialog
        // shown.
        advanced.findViewById(R.id.layout_firmwarepackage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView names = dialog.findViewById(R.id.listview_select);
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < names.getAdapter().getCount(); i++) {
            listed.add((String) names.getAdapter().getItem(i));
        }
        if (row >= 0) {
            names.performItemClick(names.getChildAt(row), row, row);
        }
        // button2 confirms a picked row and button1 cancels; either one must close the dialog.
        dialog.findViewById(row >= 0 ? R.id.button2 : R.id.button1).performClick();
        assertTrue(!dialog.isShowing());
        return listed;
    }
}
