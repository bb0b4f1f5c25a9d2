/*
 * Walks the QR-code route to a panel. The device list starts the scanner, the scanner is shown a
 * code through the CameraStandIn shadow, and the result comes back to the list, which stores the
 * panel and tries to connect. scan drives both activities through their lifecycle calls by hand,
 * so the list gets the result in the order Android delivers it. One test expects a stored,
 * connected panel and a move to the home screen. The other covers a refused camera permission and
 * a scanned panel that is not found.
 */
package com.zenvedex.regomii.jh;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zenvedex.db.DeviceDAO;
import com.zenvedex.model.ConnectedDeviceInfo;
import com.zenvedex.regomii.jh.activity.BluetoothListActivity;
import com.zenvedex.regomii.jh.activity.LauncherActivity;
import com.zenvedex.stubs.CameraStandIn;
import com.zenvedex.stubs.PanelStandIn;
import com.zenvedex.widget.qrscan.android.CaptureActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * CameraStandIn is installed as a shadow so the scanner can be handed a code to read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraStandIn.class)
public class QrScanJobTest {
    private ActivityController<BluetoothListActivity> list;

    private BluetoothListActivity openList() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BluetoothListActivity.class);
        // The controller is kept in a field so that scan can drive the list's lifecycle later.
        list = AppDriver.build(BluetoothListActivity.class, intent).setup();
        // The first scan is over before the user gets to the QR code.
        AppDriver.run(3500);
        return list.get();
    }

    /** Taps the scan button and shows the scanner the code; returns to the list with its result. */
    private void scan(String code) {
        list.get().findViewById(R.id.button_scan).performClick();
        ShadowActivity.IntentForResult started = shadowOf(list.get()).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        // The list is paused before the scanner is created and stopped only after the scanner is
        // set up, matching how one activity covers another.
        list.pause();
        ActivityController<CaptureActivity> scanner = AppDriver.build(CaptureActivity.class, started.intent).setup();
        list.stop();
        assertTrue(CameraStandIn.show(scanner.get(), code));
        // Reading a valid code makes the scanner finish itself with a result.
        assertTrue(scanner.get().isFinishing());
        scanner.pause();
        list.restart();
        // The result is delivered between restart and resume, using the scanner's own result code
        // and intent.
        shadowOf(list.get()).receiveResult(started.intent, shadowOf(scanner.get()).getResultCode(),
                shadowOf(scanner.get()).getResultIntent());
        list.resume();
        scanner.stop().destroy();
    }

    @After
    public void closeActivities() {
        AppDriver.closeAll();
    }

    @Test
    public void aScannedPanelIsStoredAndConnectedWithItsCheckCode() {
        PanelStandIn panel = AppDriver.panel();
        // The panel refuses an empty login and expects this verification code, so connecting can
        // only work with the checkcode carried in the QR code.
        panel.setEmptyLoginAllowed(false);
        panel.setVerificationCode("778899");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openList();
        scan("devicename=RV-Panel&devicemac=c4:7f:51:00:12:34&checkcode=778899");
        AppDriver.until(list.get()::isFinishing);
        Activity home = AppDriver.next();
        assertTrue(home instanceof LauncherActivity);
        // The panel is stored with the username "user" and the QR checkcode as its password.
        ConnectedDeviceInfo stored = DeviceDAO.getDevice(home, AppDriver.PANEL_MAC);
        assertEquals("user", stored.getUsername());
        assertEquals("778899", stored.getUserpwd());
    }

    @Test
    public void cameraRefusedToastsAndAnUnseenPanelIsReported() {
        AppDriver.panel();
        BluetoothListActivity screen = openList();
        screen.findViewById(R.id.button_scan).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // The tap also started an activity for result with request code 200. Reading it here takes
        // it off the queue, so the later null check sees only what comes after the denial.
        assertEquals(200, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        // The denial comes back under the same request code, 200.
        screen.onRequestPermissionsResult(200, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(screen.getString(R.string.toast_open_camera), AppDriver.lastToast());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scan("devicename=Other&devicemac=C4:7F:51:00:99:99&checkcode=1");
        AppDriver.run(3500);
        assertEquals(screen.getString(R.string.toast_scanlink_nofind), AppDriver.lastToast());
        // Even though the panel is not found, the scanned device is stored with its checkcode as
        // the password, and the list stays open.
        assertEquals("1", DeviceDAO.getDevice(screen, "C4:7F:51:00:99:99").getUserpwd());
        assertFalse(screen.isFinishing());
    }
}
