/*
 * Tests the app's connect-and-login flow from the Bluetooth device list against a PanelStandIn. A
 * plain tap logs in and saves the panel, an unanswered connect fails with a toast, a refused empty
 * login asks for a code, and a last-used panel is either offered or connected directly. Dialogs
 * are found by a view they contain rather than by their order, since several can be shown during a
 * run, and AppDriver closes the activities after each test.
 */
package com.zenvedex.regomii.jh;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvedex.db.DeviceDAO;
import com.zenvedex.model.ConnectedDeviceInfo;
import com.zenvedex.netprotocol.BLEProxy;
import com.zenvedex.regomii.jh.activity.BluetoothListActivity;
import com.zenvedex.regomii.jh.activity.LauncherActivity;
import com.zenvedex.stubs.PanelStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectJobTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** The dialogs showing that have the given view. */
    private static List<Dialog> showing(int viewId) {
        // Shown dialogs include ones since dismissed, so only those still showing count.
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(viewId) != null).collect(Collectors.toList());
    }

    /** The latest dialog showing that has the given view, or null. */
    private static Dialog dialogWith(int viewId) {
        List<Dialog> dialogs = showing(viewId);
        // The last dialog in the list is taken as the latest one shown.
        return dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
    }

    private static void tap(int buttonId) {
        dialogWith(buttonId).findViewById(buttonId).performClick();
    }

    private static void enterCode(String code) {
        Dialog dialog = dialogWith(R.id.et_vaildationcode);
        ((EditText) dialog.findViewById(R.id.et_vaildationcode)).setText(code);
        // button2 submits the code, and the 300 ms run lets the app answer before the toast is
        // read.
        dialog.findViewById(R.id.button2).performClick();
        AppDriver.run(300);
    }

    private static String lastDeviceMac() {
        // Reads the MAC of the device the database holds as last connected.
        return DeviceDAO.getLastConnectedDevice(RuntimeEnvironment.getApplication()).getDevicemac();
    }

    @After
    public void closeActivities() {
        AppDriver.closeAll();
    }

    @Test
    public void tappingThePanelLogsInSavesItAndOpensHome() {
        AppDriver.panel();
        LauncherActivity home = AppDriver.openHome();
        assertNotNull(home);
        assertEquals(AppDriver.PANEL_MAC, lastDeviceMac());
    }

    @Test
    public void anUnansweredConnectCommandToastsConnectFailed() {
        // The panel never answers command 0x10, so the connect that follows the tap gets no reply.
        AppDriver.panel().ignore(0x10);
        BluetoothListActivity list = AppDriver.start(BluetoothListActivity.class);
        AppDriver.tapFirstDevice(list);
        // After 100 ms the connecting progress dialog is up; once the failure toast shows it must
        // be gone, the list stays open and no device is saved.
        AppDriver.run(100);
        assertEquals(app.getString(R.string.progress_connecting),
                ((TextView) dialogWith(R.id.tv_msg).findViewById(R.id.tv_msg)).getText().toString());
        AppDriver.until(() -> app.getString(R.string.toast_connectfailed).equals(AppDriver.lastToast()));
        assertNull(dialogWith(R.id.tv_msg));
        assertFalse(list.isFinishing());
        assertNull(DeviceDAO.getLastConnectedDevice(app));
    }

    @Test
    public void aRefusedEmptyLoginAsksForTheCode() {
        PanelStandIn panel = AppDriver.panel();
        panel.setEmptyLoginAllowed(false);
        BluetoothListActivity list = AppDriver.start(BluetoothListActivity.class);
        AppDriver.tapFirstDevice(list);
        AppDriver.until(() -> dialogWith(R.id.et_vaildationcode) != null);
        Dialog dialog = dialogWith(R.id.et_vaildationcode);

        // An empty code and a wrong code each get their own toast.
        enterCode("");
        assertEquals(app.getString(R.string.toast_validationcode_empty), AppDriver.lastToast());
        enterCode("000000");
        assertEquals(app.getString(R.string.toast_validationcode_failed), AppDriver.lastToast());
        // button1 leaves the dialog showing and must not open a second code dialog.
        dialog.findViewById(R.id.button1).performClick();
        AppDriver.run(300);
        assertTrue(dialog.isShowing());
        assertEquals(List.of(dialog), showing(R.id.et_vaildationcode));
        assertFalse(list.isFinishing());

        // With the panel's code the list closes and home opens, and the account stored for the
        // panel is user with that code.
        enterCode("123456");
        AppDriver.until(list::isFinishing);
        assertTrue(AppDriver.next() instanceof LauncherActivity);
        ConnectedDeviceInfo stored = DeviceDAO.getDevice(app, AppDriver.PANEL_MAC);
        assertEquals("user", stored.getUsername());
        assertEquals("123456", stored.getUserpwd());
    }

    @Test
    public void cancellingTheCodeDialogDisconnects() {
        AppDriver.panel().setEmptyLoginAllowed(false);
        BluetoothListActivity list = AppDriver.start(BluetoothListActivity.class);
        AppDriver.tapFirstDevice(list);
        AppDriver.until(() -> dialogWith(R.id.et_vaildationcode) != null);
        // The link is already up while the code is asked for; button0 cancels the dialog and must
        // drop the link.
        assertTrue(BLEProxy.getInstance().isConnected(AppDriver.PANEL_MAC));
        dialogWith(R.id.et_vaildationcode).findViewById(R.id.button0).performClick();
        AppDriver.run(300);
        assertNull(dialogWith(R.id.et_vaildationcode));
        assertFalse(BLEProxy.getInstance().isConnected(AppDriver.PANEL_MAC));
        assertFalse(list.isFinishing());
    }

    @Test
    public void theLastPanelMarkedAlwaysConnectsByItself() {
        AppDriver.panel();
        DeviceDAO.addDevice(app, AppDriver.PANEL_NAME, AppDriver.PANEL_MAC, "", "");
        // A saved panel marked for direct connection is connected without any dialog, and the list
        // closes by itself.
        DeviceDAO.updateDeviceDirectConnection(app, AppDriver.PANEL_MAC, true);
        BluetoothListActivity list = AppDriver.start(BluetoothListActivity.class);
        AppDriver.until(list::isFinishing);
        assertTrue(AppDriver.next() instanceof LauncherActivity);
    }

    @Test
    public void theLastPanelOtherwiseIsOfferedWithNoYesAndAlways() {
        AppDriver.panel();
        DeviceDAO.addDevice(app, AppDriver.PANEL_NAME, AppDriver.PANEL_MAC, "", "");
        BluetoothListActivity list = AppDriver.start(BluetoothListActivity.class);
        AppDriver.until(() -> dialogWith(R.id.button_alway) != null);
        // The offer dialog's message is the title string formatted with the panel name.
        assertEquals(String.format(app.getString(R.string.title_connect_device), AppDriver.PANEL_NAME),
                ((TextView) dialogWith(R.id.tv_message).findViewById(R.id.tv_message)).getText().toString());
        tap(R.id.button_no);
        // After no, 3 s pass without the offer coming back and without a link being made.
        AppDriver.run(3000);
        assertNull(dialogWith(R.id.button_no));
        assertFalse(BLEProxy.getInstance().isConnected(AppDriver.PANEL_MAC));

        // Refresh scans again and offers the panel once more; yes connects but leaves direct
        // connection off.
        list.findViewById(R.id.button_refresh).performClick();
        AppDriver.until(() -> dialogWith(R.id.button_yes) != null);
        tap(R.id.button_yes);
        AppDriver.until(list::isFinishing);
        assertTrue(AppDriver.next() instanceof LauncherActivity);
        assertFalse(DeviceDAO.getDevice(app, AppDriver.PANEL_MAC).isDirectconnection());

        // A fresh list offers the panel again, and always both connects and sets the flag.
        AppDriver.closeAll();
        BluetoothListActivity again = AppDriver.start(BluetoothListActivity.class);
        AppDriver.until(() -> dialogWith(R.id.button_alway) != null);
        tap(R.id.button_alway);
        AppDriver.until(again::isFinishing);
        assertTrue(DeviceDAO.getDevice(app, AppDriver.PANEL_MAC).isDirectconnection());
    }

    @Test
    public void homeReLoginRefreshesTheLastDeviceAndAnEmptyLoginClosesTheCodeDialog() {
        PanelStandIn panel = AppDriver.panel();
        panel.setEmptyLoginAllowed(false);
        DeviceDAO.addDevice(app, AppDriver.PANEL_NAME, AppDriver.PANEL_MAC, "user", "123456");
        Activity home = AppDriver.openHome();
        // Adding another device makes it the last one, so the relogin after the dropped link must
        // make the panel the last one again.
        DeviceDAO.addDevice(app, "Other", "C4:7F:51:00:99:99", "", "");
        dropLink();
        AppDriver.until(() -> AppDriver.PANEL_MAC.equals(lastDeviceMac()));

        // With a new code on the panel the stored code fails, so the app shows the code dialog
        // along with the failed toast.
        panel.setVerificationCode("654321");
        dropLink();
        AppDriver.until(() -> dialogWith(R.id.et_vaildationcode) != null);
        assertEquals(home.getString(R.string.toast_validationcode_failed), AppDriver.lastToast());
        // Once empty login is allowed, button1 must log in with the empty account, clear the
        // stored code and close the dialog.
        panel.setEmptyLoginAllowed(true);
        dialogWith(R.id.et_vaildationcode).findViewById(R.id.button1).performClick();
        AppDriver.until(() -> "".equals(DeviceDAO.getDevice(app, AppDriver.PANEL_MAC).getUserpwd()));
        assertNull(dialogWith(R.id.et_vaildationcode));
    }

    private static void dropLink() {
        // Reports the panel's GATT link as disconnected with status 8, as if the link had dropped
        // on its own.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(AppDriver.PANEL_MAC))
                .simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
    }
}
