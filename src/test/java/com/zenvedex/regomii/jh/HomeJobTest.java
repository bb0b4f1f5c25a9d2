package com.zenvedex.regomii.jh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.zenvedex.db.DeviceDAO;
import com.zenvedex.netprotocol.BLEProxy;
import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.regomii.jh.activity.BluetoothListActivity;
import com.zenvedex.regomii.jh.activity.EventRecordAlarmActivity;
import com.zenvedex.regomii.jh.activity.InformationActivity;
import com.zenvedex.regomii.jh.activity.LauncherActivity;
import com.zenvedex.regomii.jh.activity.ProgressDialogActivity;
import com.zenvedex.regomii.jh.activity.SystemSetUpActivity;
import com.zenvedex.stubs.PanelHome;
import com.zenvedex.stubs.PanelStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.util.function.BooleanSupplier;

import static com.zenvedex.stubs.PanelStandIn.SYSTEM;
import static com.zenvedex.regomii.jh.AppDriver.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's frame: temperatures, page dots, menu, alarms, buzzer, link loss, exit. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {
    private PanelStandIn panel;
    private LauncherActivity home;

    @Before
    public void setUp() {
        panel = PanelHome.fill(AppDriver.panel());
    }

    @Test
    public void homeShowsTemperaturesPageDotsAndMenu() {
        home = AppDriver.openHome();
        // fill stores an inside temperature shown as 21℃ and an outside one shown as 12℃.
        await(() -> text(R.id.tv_carinside_temperature).equals("21℃"));
        assertEquals("12℃", text(R.id.tv_caroutside_temperature));

        ((ViewPager) home.findViewById(R.id.vp_launcher)).setCurrentItem(1);
        assertEquals(R.mipmap.dot_gray, image(R.id.iv_dot1));
        assertEquals(R.mipmap.dot_green, image(R.id.iv_dot2));
        ((ViewPager) home.findViewById(R.id.vp_launcher)).setCurrentItem(0);
        assertEquals(R.mipmap.dot_green, image(R.id.iv_dot1));

        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        View menu = home.findViewById(R.id.left_meun_layout);
        home.findViewById(R.id.button_meun).performClick();
        // The drawer opens only as frames are drawn, so the assertion comes after frames().
        frames();
        assertTrue(drawer.isDrawerOpen(menu));
        home.findViewById(R.id.tv_meun_systemsetup).performClick();
        assertEquals(SystemSetUpActivity.class.getName(), started().getComponent().getClassName());
        home.findViewById(R.id.tv_meun_eventrecord).performClick();
        Intent events = started();
        assertEquals(EventRecordAlarmActivity.class.getName(), events.getComponent().getClassName());
        // The menu opens event records with eventtype 1; the alarm button opens them with 0.
        assertEquals(1, events.getIntExtra("eventtype", -1));
        home.findViewById(R.id.tv_meun_info).performClick();
        assertEquals(InformationActivity.class.getName(), started().getComponent().getClassName());
        home.findViewById(R.id.tv_meun_home).performClick();
        frames();
        assertFalse(drawer.isDrawerOpen(menu));
    }

    @Test
    public void temperaturesFollowUnitSensorsAndModuleLink() {
        // Unit 0 shows Fahrenheit: 21℃ becomes 69℉ and 12℃ becomes 53℉, with the fractions of 69.8
        // and 53.6 dropped.
        panel.setRegister(SYSTEM, PanelHome.TEMPERATURE_UNIT, (byte) 0);
        home = AppDriver.openHome();
        await(() -> text(R.id.tv_carinside_temperature).equals("69℉"));
        assertEquals("53℉", text(R.id.tv_caroutside_temperature));

        // An inside reading of 127 shows as --. An outside reading of 22 is 22 - 40 = -18℃, which
        // shows as 0℉ because -0.4 is cut toward zero.
        panel.setRegister(PanelHome.XCM16, PanelHome.INSIDE, (byte) 127);
        panel.setRegister(PanelHome.XCM16, PanelHome.OUTSIDE, (byte) 22);
        await(() -> text(R.id.tv_carinside_temperature).equals("--℉"));
        assertEquals("0℉", text(R.id.tv_caroutside_temperature));

        // Unit 1 switches back to Celsius without reopening the screen.
        panel.setRegister(SYSTEM, PanelHome.TEMPERATURE_UNIT, (byte) 1);
        await(() -> text(R.id.tv_carinside_temperature).equals("--℃"));
        assertEquals("-18℃", text(R.id.tv_caroutside_temperature));

        // Once the device list lacks the XCM16 flag, the outside temperature also goes to --℃.
        panel.setRegister(SYSTEM, PanelHome.DEVICES, 2, PanelHome.BMS1 | PanelHome.COMBI1);
        await(() -> text(R.id.tv_caroutside_temperature).equals("--℃"));
    }

    @Test
    public void alarmButtonBlinksWhileThePanelHasAlarmsAndOpensThem() {
        // Two stored alarms make the button toggle its selected state; the three waits catch on,
        // off and on.
        PanelHome.addAlarm(panel, PanelHome.ALARM_ONE, 3, 0, 0x012a0007, 1700000000);
        PanelHome.addAlarm(panel, PanelHome.ALARM_TWO, 0x36, 0, 0x01000002, 1700000100);
        home = AppDriver.openHome();
        View alarm = home.findViewById(R.id.button_alarm);
        await(alarm::isSelected);
        await(() -> !alarm.isSelected());
        await(alarm::isSelected);
        alarm.performClick();
        Intent events = started();
        assertEquals(EventRecordAlarmActivity.class.getName(), events.getComponent().getClassName());
        assertEquals(0, events.getIntExtra("eventtype", -1));

        // Empty alarm registers empty the shared ProtocolConstant.Alarm_List; three 1700 ms steps
        // then show that the button has stopped toggling.
        panel.setRegister(SYSTEM, PanelHome.ALARM_ONE, new byte[0]);
        panel.setRegister(SYSTEM, PanelHome.ALARM_TWO, new byte[0]);
        await(ProtocolConstant.Alarm_List::isEmpty);
        for (int i = 0; i < 3; i++) {
            AppDriver.run(1700);
            assertFalse(alarm.isSelected());
        }
    }

    @Test
    public void buzzerButtonSilencesThePanelWhileItBuzzes() {
        // The button is enabled while the buzzer register is 1; clicking it writes 0 and disables
        // the button.
        panel.setRegister(SYSTEM, PanelHome.BUZZER, (byte) 1);
        home = AppDriver.openHome();
        View buzzer = home.findViewById(R.id.button_buzzer);
        await(buzzer::isEnabled);
        buzzer.performClick();
        await(() -> !buzzer.isEnabled());
        assertEquals(0, panel.getRegister(SYSTEM, PanelHome.BUZZER)[0]);
    }

    @Test
    public void lostLinkReconnectsLogsInAgainOrGivesUpToTheList() {
        home = AppDriver.openHome();
        await(() -> text(R.id.tv_carinside_temperature).equals("21℃"));
        // First drop: logins still succeed, so the connecting screen finishes and the link is
        // back.
        panel.dropLink();
        AppDriver.run(100);
        assertEquals(string(R.string.toast_disconnect), AppDriver.lastToast());
        Activity progress = reconnecting();
        await(progress::isFinishing);
        assertTrue(BLEProxy.getInstance().isConnected(AppDriver.PANEL_MAC));

        // With 0x10 bodies ignored, the reconnect fails. A connect-failed toast appears, both the
        // home and the connecting screens finish, and the device list is started.
        panel.ignore(0x10);
        panel.dropLink();
        Activity again = reconnecting();
        await(() -> string(R.string.toast_connectfailed).equals(AppDriver.lastToast()));
        await(home::isFinishing);
        assertTrue(again.isFinishing());
        assertEquals(BluetoothListActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void loginDemandReconnectsAndARefusedLoginAsksForTheCode() {
        home = AppDriver.openHome();
        await(() -> text(R.id.tv_carinside_temperature).equals("21℃"));
        // Empty logins are now refused. The next 0x50 body gets status 19 once, before normal
        // replies resume; the app then reconnects and asks for a code in a dialog.
        panel.setEmptyLoginAllowed(false);
        PanelStandIn.Answer query = panel.answer(0x50);
        panel.on(0x50, body -> {
            panel.on(0x50, query);
            return PanelStandIn.status(19);
        });
        Activity progress = reconnecting();
        await(progress::isFinishing);
        Dialog code = ShadowDialog.getLatestDialog();
        assertTrue(code.isShowing());

        ((EditText) code.findViewById(R.id.et_vaildationcode)).setText("123456");
        // button2 submits the code. A "going" progress screen appears, the dialog closes and the
        // code is saved as the device's password.
        code.findViewById(R.id.button2).performClick();
        Activity going = AppDriver.next();
        assertEquals(string(R.string.progress_going), ((TextView) going.findViewById(R.id.tv_msg)).getText().toString());
        await(() -> !code.isShowing());
        assertTrue(going.isFinishing());
        assertEquals("123456", DeviceDAO.getDevice(home, AppDriver.PANEL_MAC).getUserpwd());
    }

    @Test
    public void leavingTheAppDropsTheLinkAndComingBackReconnects() {
        home = AppDriver.openHome();
        await(() -> text(R.id.tv_carinside_temperature).equals("21℃"));
        // Stopping the screen drops the link; restart and resume reconnect, and the stored 62
        // showing as 22℃ proves polling resumed.
        AppDriver.controller(home).pause().stop();
        AppDriver.run(100);
        assertFalse(BLEProxy.getInstance().isConnected(AppDriver.PANEL_MAC));

        AppDriver.controller(home).restart().resume();
        Activity progress = reconnecting();
        await(progress::isFinishing);
        assertTrue(BLEProxy.getInstance().isConnected(AppDriver.PANEL_MAC));
        panel.setRegister(PanelHome.XCM16, PanelHome.INSIDE, (byte) 62);
        await(() -> text(R.id.tv_carinside_temperature).equals("22℃"));
    }

    @Test
    public void backTwiceInASecondExits() throws InterruptedException {
        home = AppDriver.openHome();
        home.onBackPressed();
        assertEquals(string(R.string.toast_exit_app), AppDriver.lastToast());
        // The second press comes more than a second after the first, so it must not exit; the
        // third, right after it, is the one expected to exit.
        Thread.sleep(1100);
        home.onBackPressed();
        SecurityManager none = System.getSecurityManager();
        // Turns System.exit into a SecurityException carrying the status and permits every other
        // check, so the exit call can be observed; the previous manager is restored in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            home.onBackPressed();
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(none);
        }
    }

    /** Waits for the blocking "connecting" screen the home screen opens, and shows it. */
    private Activity reconnecting() {
        // peek leaves the intent on the queue for AppDriver.next() to take.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity progress = AppDriver.next();
        assertTrue(progress instanceof ProgressDialogActivity);
        assertEquals(string(R.string.progress_connecting), ((TextView) progress.findViewById(R.id.tv_msg)).getText().toString());
        return progress;
    }

    /** Draws the screen for half a second of frames, which is what moves the drawer. */
    private void frames() {
        // A 1x1 bitmap is enough, since only the draw calls matter.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            AppDriver.run(20);
            home.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Waits for what the panel's polls (on the app's own timers, in real time) bring. */
    private static void await(BooleanSupplier condition) {
        AppDriver.until(condition, 30000);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private int image(int id) {
        return shadowOf(((ImageView) home.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Intent started() {
        // Takes the intent off the queue, so successive calls return successive started screens.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
