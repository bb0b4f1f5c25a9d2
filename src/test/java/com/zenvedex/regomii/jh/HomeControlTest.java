package com.zenvedex.regomii.jh;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zenvedex.regomii.jh.activity.BatterySetUpActivity;
import com.zenvedex.regomii.jh.activity.InverterInfoActivity;
import com.zenvedex.regomii.jh.activity.LauncherActivity;
import com.zenvedex.regomii.jh.activity.WaterTankInfoActivity;
import com.zenvedex.stubs.PanelHome;
import com.zenvedex.stubs.PanelStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import static com.zenvedex.stubs.PanelHome.XCM16;
import static com.zenvedex.stubs.PanelStandIn.SYSTEM;
import static com.zenvedex.regomii.jh.AppDriver.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's two pages: readings and tiles, page one's controls, page two's. */
@RunWith(RobolectricTestRunner.class)
public class HomeControlTest {
    private PanelStandIn panel;
    /**
     * Assigned in each test by openHome; text, touch, hint and the other helpers read views from
     * it, so it must be set before they run.
     */
    private LauncherActivity home;

    @Before
    public void setUp() {
        panel = PanelHome.fill(AppDriver.panel());
    }

    @Test
    public void pageOneShowsBatteriesTanksAndInverterAndOpensTheirScreens() {
        home = AppDriver.openHome();
        // Page one alternates between the house and start battery and between the clean and grey
        // tank, so the test waits for each reading in turn instead of reading once.
        await(() -> text(R.id.tv_batteryvoltage).equals("13.1V"));
        assertEquals(string(R.string.title_housebattery), text(R.id.tv_batteryname));
        assertEquals(string(R.string.title_tank_clean), text(R.id.tv_tankname));
        assertEquals("60%", text(R.id.tv_tanklevel));
        await(() -> text(R.id.tv_batteryvoltage).equals("12.6V"));
        assertEquals(string(R.string.title_startbattery), text(R.id.tv_batteryname));
        assertEquals(string(R.string.title_tank_gray), text(R.id.tv_tankname));
        assertEquals("30%", text(R.id.tv_tanklevel));
        assertEquals("850W", text(R.id.tv_inverterpower));

        opens(R.id.battery_layout, BatterySetUpActivity.class);
        opens(R.id.tank_layout, WaterTankInfoActivity.class);
        opens(R.id.inverterinfo_layout, InverterInfoActivity.class);
    }

    @Test
    public void pageOneShowsMissingAndAlarmingValuesInTheAlarmColour() {
        // XCM16 reads from 0x0100 go unanswered, so battery voltage and tank level never arrive
        // and show --- in the alarm colour. The inverter power still reaches 850W.
        PanelStandIn.Answer query = withhold(XCM16, 0x0100);
        home = AppDriver.openHome();
        await(() -> text(R.id.tv_inverterpower).equals("850W"));
        await(() -> text(R.id.tv_batteryname).equals(string(R.string.title_startbattery)));
        assertEquals("---", text(R.id.tv_batteryvoltage));
        assertTrue(alarmColour(R.id.tv_batteryvoltage));
        assertEquals("---", text(R.id.tv_tanklevel));

        // Restoring full replies with fresh 0, grey 80 and a device list holding only the XCM16
        // flag: both tank levels arrive in the alarm colour, and the inverter, now absent from the
        // list, drops to ---.
        panel.on(0x50, query);
        panel.setRegister(XCM16, PanelHome.FRESH, (byte) 0);
        panel.setRegister(XCM16, PanelHome.GREY, (byte) 80);
        panel.setRegister(SYSTEM, PanelHome.DEVICES, 2, PanelHome.XCM16_ON);
        await(() -> text(R.id.tv_tanklevel).equals("0%"));
        assertTrue(alarmColour(R.id.tv_tanklevel));
        await(() -> text(R.id.tv_tanklevel).equals("80%"));
        assertTrue(alarmColour(R.id.tv_tanklevel));
        await(() -> text(R.id.tv_inverterpower).equals("---"));
        assertTrue(alarmColour(R.id.tv_inverterpower));

        // A fresh reading of 127 counts as no reading, so the clean tank shows --- rather than a
        // percentage.
        panel.setRegister(XCM16, PanelHome.FRESH, (byte) 127);
        await(() -> text(R.id.tv_tankname).equals(string(R.string.title_tank_clean))
                && text(R.id.tv_tanklevel).equals("---"));
    }

    @Test
    public void pageOneControlsSwitchThePanel() throws InterruptedException {
        home = AppDriver.openHome();
        // Waits for a poll to reach the screen before any switch is touched.
        insideBecomes(21);
        View power = home.findViewById(R.id.tv_powerswitch);
        assertTrue(power.isSelected());
        // Switching the master switch off asks for confirmation first; only the yes button sends
        // the command, and the register then reads 0.
        home.findViewById(R.id.powerswitch_layout).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.hint_shutdown_masterswitch), ((TextView) prompt.findViewById(R.id.tv_message)).getText().toString());
        prompt.findViewById(R.id.button_yes).performClick();
        await(() -> !power.isSelected());
        assertEquals(0, register(SYSTEM, PanelHome.POWER_SWITCH));
        // switches() clicks again without answering any dialog and expects 1, which shows that
        // switching on needs no prompt.
        switches(R.id.powerswitch_layout, R.id.tv_powerswitch, SYSTEM, PanelHome.POWER_SWITCH, 1);
        switches(R.id.nightmode_layout, R.id.tv_nightmode, SYSTEM, PanelHome.NIGHT, 1);
        switches(R.id.inverter_layout, R.id.tv_inverter, SYSTEM, PanelHome.INVERTER, 1);

        View pump = home.findViewById(R.id.tv_waterpump);
        // A quick press and release toggles the pump: first to 1, then back off.
        touch(R.id.waterpump_layout, MotionEvent.ACTION_DOWN);
        touch(R.id.waterpump_layout, MotionEvent.ACTION_UP);
        await(pump::isSelected);
        assertEquals(1, register(SYSTEM, PanelHome.PUMP));
        touch(R.id.waterpump_layout, MotionEvent.ACTION_DOWN);
        touch(R.id.waterpump_layout, MotionEvent.ACTION_UP);
        await(() -> !pump.isSelected());

        // With the fresh tank empty, a held press sets 2 while it lasts, and the release returns
        // the pump to 0.
        emptyFreshTank();
        long pressed = System.currentTimeMillis();
        touch(R.id.waterpump_layout, MotionEvent.ACTION_DOWN);
        await(pump::isSelected);
        assertEquals(2, register(SYSTEM, PanelHome.PUMP));
        // Tops the hold up to 600 ms of real time since the press. For example, if the wait took
        // 250 ms, it sleeps 350 ms more.
        Thread.sleep(Math.max(0, 600 - (System.currentTimeMillis() - pressed)));
        touch(R.id.waterpump_layout, MotionEvent.ACTION_UP);
        await(() -> !pump.isSelected());
        assertEquals(0, register(SYSTEM, PanelHome.PUMP));
    }

    @Test
    public void unansweredStrongPumpCommandsAreResentAsTheyWere() throws InterruptedException {
        home = AppDriver.openHome();
        insideBecomes(21);
        emptyFreshTank();
        PanelStandIn.Answer control = panel.answer(0x40);
        int[] sent = {0};
        // The first send gets no reply. The count reaching 2 shows the app sent it again, and
        // register 2 shows the resend still carried the held-pump value.
        panel.on(0x40, body -> ++sent[0] == 1 ? null : control.reply(body));
        touch(R.id.waterpump_layout, MotionEvent.ACTION_DOWN);
        await(() -> sent[0] == 2);
        assertEquals(2, register(SYSTEM, PanelHome.PUMP));
        AppDriver.run(100);

        // Holds the press 600 ms before releasing. The third send (the release's first) is
        // dropped, and the answered fourth brings the register to 0.
        Thread.sleep(600);
        panel.on(0x40, body -> ++sent[0] == 3 ? null : control.reply(body));
        touch(R.id.waterpump_layout, MotionEvent.ACTION_UP);
        await(() -> sent[0] == 4);
        assertEquals(0, register(SYSTEM, PanelHome.PUMP));
    }

    @Test
    public void pageOneControlsRefuseWithoutDataMasterSwitchOrSafePump() {
        // With the master-switch register withheld, the power tile only toasts that no data has
        // loaded, while night mode answers with the master-switch-closed hint.
        PanelStandIn.Answer query = withhold(SYSTEM, PanelHome.POWER_SWITCH);
        home = AppDriver.openHome();
        await(() -> text(R.id.tv_batteryname).equals(string(R.string.title_startbattery)));
        home.findViewById(R.id.powerswitch_layout).performClick();
        assertEquals(string(R.string.toast_data_noload), AppDriver.lastToast());
        home.findViewById(R.id.nightmode_layout).performClick();
        hint(R.string.toast_masterswith_close);

        panel.on(0x50, query);
        // Now the XCM16 data is missing instead, so the pump refuses for lack of data even though
        // the master switch shows on.
        withhold(XCM16, 0x0100);
        await(home.findViewById(R.id.tv_powerswitch)::isSelected);
        // Clears earlier toasts, so lastToast cannot return the power tile's no-data toast.
        ShadowToast.reset();
        tapPump();
        assertEquals(string(R.string.toast_data_noload), AppDriver.lastToast());

        // With full replies back and the master switch off, night mode, the inverter and the pump
        // each raise the master-switch-closed hint.
        panel.on(0x50, query);
        panel.setRegister(SYSTEM, PanelHome.POWER_SWITCH, (byte) 0);
        await(() -> !home.findViewById(R.id.tv_powerswitch).isSelected());
        for (int tile : new int[]{R.id.nightmode_layout, R.id.inverter_layout}) {
            home.findViewById(tile).performClick();
            hint(R.string.toast_masterswith_close);
        }
        tapPump();
        hint(R.string.toast_masterswith_close);

        // Low-voltage flag 2 with the switch on makes the pump refuse with the low-voltage hint.
        // Each insideBecomes call in this test uses a new temperature, so its wait can only pass
        // on a poll that also carries the changed flags.
        panel.setRegister(SYSTEM, PanelHome.POWER_SWITCH, (byte) 1);
        panel.setRegister(XCM16, PanelHome.LOW_VOLTAGE, (byte) 2);
        insideBecomes(23);
        await(home.findViewById(R.id.tv_powerswitch)::isSelected);
        tapPump();
        hint(R.string.toast_dclowvoltage_alarm);

        // A fresh reading of 127 makes a pump tap toast that the water sensor is disconnected; a
        // reading of 0 then toasts that the tank is empty.
        panel.setRegister(XCM16, PanelHome.LOW_VOLTAGE, (byte) 0);
        panel.setRegister(XCM16, PanelHome.FRESH, (byte) 127);
        insideBecomes(24);
        tapPump();
        assertEquals(string(R.string.toast_watersensor_disconnected), AppDriver.lastToast());

        panel.setRegister(XCM16, PanelHome.FRESH, (byte) 0);
        insideBecomes(25);
        tapPump();
        assertEquals(string(R.string.toast_watertank_empty), AppDriver.lastToast());
    }

    @Test
    public void pageTwoControlsSwitchLightsRelaysAndAmbientLevels() throws InterruptedException {
        home = AppDriver.openHome();
        ((ViewPager) home.findViewById(R.id.vp_launcher)).setCurrentItem(1);
        // On page two the awning light starts with its black selector icon.
        assertEquals(R.drawable.iv_awninglight_black_selector,
                shadowOf(((ImageView) home.findViewById(R.id.iv_awninglight)).getDrawable()).getCreatedFromResId());
        insideBecomes(21);
        // Lights read 3 when on; TV, fridge and heat read 1. A second click on the main light
        // returns it to 0.
        switches(R.id.mainlight_layout, R.id.iv_mainlight, XCM16, PanelHome.MAIN, 3);
        switches(R.id.awninglight_layout, R.id.iv_awninglight, XCM16, PanelHome.AWNING, 3);
        switches(R.id.outdoorlight_layout, R.id.iv_outdoorlight, XCM16, PanelHome.OUTDOOR, 3);
        switches(R.id.tv_layout, R.id.iv_tv, XCM16, PanelHome.TV, 1);
        switches(R.id.fridge_layout, R.id.iv_fridge, XCM16, PanelHome.FRIDGE, 1);
        switches(R.id.heat_layout, R.id.iv_heat, XCM16, PanelHome.HEAT, 1);
        home.findViewById(R.id.mainlight_layout).performClick();
        await(() -> !home.findViewById(R.id.iv_mainlight).isSelected());
        assertEquals(0, register(XCM16, PanelHome.MAIN));

        // A tap moves the ambient level to 2, shown by icon two and the selected text, while icon
        // three stays off.
        touch(R.id.ambientlight_layout, MotionEvent.ACTION_DOWN);
        touch(R.id.ambientlight_layout, MotionEvent.ACTION_UP);
        await(() -> register(XCM16, PanelHome.AMBIENT) == 2);
        await(home.findViewById(R.id.iv_ambientlight_two)::isSelected);
        assertTrue(home.findViewById(R.id.tv_ambientlight).isSelected());
        assertFalse(home.findViewById(R.id.iv_ambientlight_three).isSelected());
        // Holding for 600 ms raises the level to 3. After that release, one more tap turns ambient
        // off (0) and clears icon one.
        long pressed = System.currentTimeMillis();
        touch(R.id.ambientlight_layout, MotionEvent.ACTION_DOWN);
        await(home.findViewById(R.id.iv_ambientlight_three)::isSelected);
        assertEquals(3, register(XCM16, PanelHome.AMBIENT));
        Thread.sleep(Math.max(0, 600 - (System.currentTimeMillis() - pressed)));
        touch(R.id.ambientlight_layout, MotionEvent.ACTION_UP);
        touch(R.id.ambientlight_layout, MotionEvent.ACTION_DOWN);
        touch(R.id.ambientlight_layout, MotionEvent.ACTION_UP);
        await(() -> !home.findViewById(R.id.iv_ambientlight_one).isSelected());
        assertEquals(0, register(XCM16, PanelHome.AMBIENT));
    }

    @Test
    public void pageTwoControlsRefuseWithoutDataMasterSwitchModuleOrVoltage() {
        // With XCM16 data withheld, a page-two tile only toasts that no data has loaded.
        PanelStandIn.Answer query = withhold(XCM16, 0x0100);
        home = AppDriver.openHome();
        await(home.findViewById(R.id.tv_powerswitch)::isSelected);
        home.findViewById(R.id.mainlight_layout).performClick();
        assertEquals(string(R.string.toast_data_noload), AppDriver.lastToast());

        panel.on(0x50, query);
        insideBecomes(21);
        // The device list holds BMS1 and COMBI1 but no XCM16 flag. The inside temperature shows
        // --℃, and a light tile toasts that the XCM16 is disconnected.
        panel.setRegister(SYSTEM, PanelHome.DEVICES, 2, PanelHome.BMS1 | PanelHome.COMBI1);
        await(() -> text(R.id.tv_carinside_temperature).equals("--℃"));
        home.findViewById(R.id.awninglight_layout).performClick();
        assertEquals(string(R.string.toast_xcm16_disconnected), AppDriver.lastToast());

        panel.setRegister(SYSTEM, PanelHome.DEVICES, 2, PanelHome.XCM16_ON);
        // Low-voltage flag 2 blocks both a click tile and the ambient touch with the low-voltage
        // hint.
        panel.setRegister(XCM16, PanelHome.LOW_VOLTAGE, (byte) 2);
        insideBecomes(22);
        home.findViewById(R.id.tv_layout).performClick();
        hint(R.string.toast_dclowvoltage_alarm);
        touch(R.id.ambientlight_layout, MotionEvent.ACTION_DOWN);
        touch(R.id.ambientlight_layout, MotionEvent.ACTION_UP);
        hint(R.string.toast_dclowvoltage_alarm);

        // With the master switch off, both kinds of control show the master-switch-closed hint,
        // and the fridge and ambient registers stay 0.
        panel.setRegister(SYSTEM, PanelHome.POWER_SWITCH, (byte) 0);
        await(() -> !home.findViewById(R.id.tv_powerswitch).isSelected());
        home.findViewById(R.id.fridge_layout).performClick();
        hint(R.string.toast_masterswith_close);
        touch(R.id.ambientlight_layout, MotionEvent.ACTION_DOWN);
        touch(R.id.ambientlight_layout, MotionEvent.ACTION_UP);
        hint(R.string.toast_masterswith_close);
        assertEquals(0, register(XCM16, PanelHome.FRIDGE));
        assertEquals(0, register(XCM16, PanelHome.AMBIENT));
    }

    @Test
    public void aResendThatALowVoltageAlarmRefusesLeavesTheControlsFree() {
        home = AppDriver.openHome();
        insideBecomes(21);
        // No 0x40 body is ever answered, so each tapped command stays pending and is sent again.
        panel.on(0x40, body -> null);
        PanelStandIn.Answer query = panel.answer(0x50);
        // Runs one round for a page-two click and one for a pump tap.
        Runnable[] taps = {() -> home.findViewById(R.id.tv_layout).performClick(), this::tapPump};
        for (int i = 0; i < taps.length; i++) {
            boolean[] armed = {true};
            Runnable tap = taps[i];
            // The tap goes out while the XCM16 status reply with the alarm is on its way.
            panel.on(0x50, b -> {
                // armed lets the trigger fire on the first matching query only; later queries are
                // answered normally.
                if (armed[0] && queries(b, XCM16, 0x0100)) {
                    armed[0] = false;
                    panel.setRegister(XCM16, PanelHome.LOW_VOLTAGE, (byte) 2);
                    tap.run();
                }
                return query.reply(b);
            });
            // Waits until the low-voltage dialog is up. The latest dialog may be another one or
            // not yet showing, hence the step-by-step check.
            await(() -> {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && d.findViewById(R.id.tv_message) != null
                        && string(R.string.toast_dclowvoltage_alarm).equals(((TextView) d.findViewById(R.id.tv_message)).getText().toString());
            });
            hint(R.string.toast_dclowvoltage_alarm);
            // After the refused resend, isControling must be false, so the controls are not left
            // waiting on the dropped command.
            assertFalse(home.isControling());
            // Clears the alarm and waits for a new temperature, 22 and then 23, so the next round
            // starts from a poll without the flag.
            panel.setRegister(XCM16, PanelHome.LOW_VOLTAGE, (byte) 0);
            insideBecomes(22 + i);
        }
    }

    @Test
    public void aClosedHomeScreenResendsNoUnansweredControl() {
        // Each round opens a new home screen, lets 2500 ms pass with every 0x40 body dropped and
        // expects no sends. It then clicks a tile and closes the screen while that command is
        // unanswered. The last round checks that neither the TV nor the inverter command from the
        // closed screens is sent again.
        PanelStandIn.Answer control = panel.answer(0x40);
        int[] sent = {0};
        int[] tiles = {R.id.tv_layout, R.id.inverter_layout};
        for (int i = 0; i <= tiles.length; i++) {
            // Bodies are answered normally while the screen opens; the counting handler that
            // replies null is installed only afterwards.
            panel.on(0x40, control);
            home = AppDriver.openHome();
            panel.on(0x40, body -> {
                sent[0]++;
                return null;
            });
            // left is the count before this screen's wait, so any resend during the next 2500 ms
            // would push sent above it.
            int left = sent[0];
            insideBecomes(21);
            AppDriver.run(2500);
            assertEquals(left, sent[0]);
            if (i < tiles.length) {
                home.findViewById(tiles[i]).performClick();
                await(() -> sent[0] > left);
                AppDriver.closeAll();
            }
        }
    }

    /** Leaves the queries of one device type and start address unanswered; returns the full answer. */
    private PanelStandIn.Answer withhold(int type, int start) {
        PanelStandIn.Answer query = panel.answer(0x50);
        // A caller puts full replies back by passing the returned answer to panel.on(0x50, ...).
        panel.on(0x50, b -> queries(b, type, start) ? null : query.reply(b));
        return query;
    }

    /** Whether a query body asks for the registers of this device type from this start address. */
    private static boolean queries(byte[] b, int type, int start) {
        // Reads bytes 1–2 and 4–5 as big-endian unsigned 16-bit values; the & 0xFF keeps a byte
        // above 0x7F from turning negative.
        return ((b[1] & 0xFF) << 8 | (b[2] & 0xFF)) == type && ((b[4] & 0xFF) << 8 | (b[5] & 0xFF)) == start;
    }

    private void switches(int tile, int shown, int type, int address, int on) {
        // Clicks a tile, waits for its indicator to turn selected and checks that the register
        // holds that tile's on value.
        home.findViewById(tile).performClick();
        await(home.findViewById(shown)::isSelected);
        assertEquals(on, register(type, address));
    }

    private void emptyFreshTank() {
        panel.setRegister(XCM16, PanelHome.FRESH, (byte) 0);
        await(() -> text(R.id.tv_tanklevel).equals("0%"));
    }

    /** Changes the inside temperature and waits until the screen shows it, so an XCM16 poll has come. */
    private void insideBecomes(int celsius) {
        // The register holds the temperature plus 40, so 21 is stored as 61. A value the screen
        // already shows would satisfy the wait at once, without a new poll.
        panel.setRegister(XCM16, PanelHome.INSIDE, (byte) (celsius + 40));
        await(() -> text(R.id.tv_carinside_temperature).equals(celsius + "℃"));
    }

    private void tapPump() {
        touch(R.id.waterpump_layout, MotionEvent.ACTION_DOWN);
        touch(R.id.waterpump_layout, MotionEvent.ACTION_UP);
    }

    private void touch(int id, int action) {
        long now = SystemClock.uptimeMillis();
        // Touches at (1,1) with the same down and event time; only the action differs between
        // calls.
        home.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    private void hint(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(string(message), ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        // Dismisses the dialog, so it does not cover later steps.
        dialog.findViewById(R.id.button1).performClick();
    }

    private void opens(int tile, Class<?> screen) {
        home.findViewById(tile).performClick();
        // Takes the next started intent off the queue, so each call checks the screen opened by
        // its own click.
        assertEquals(screen.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    private boolean alarmColour(int id) {
        return ((TextView) home.findViewById(id)).getCurrentTextColor() == home.getColor(R.color.coloralarm);
    }

    private int register(int type, int address) {
        // Only the register's first byte is compared.
        return panel.getRegister(type, address)[0];
    }

    /** Waits for what the panel's polls (on the app's own timers, in real time) bring. */
    private static void await(BooleanSupplier condition) {
        AppDriver.until(condition, 30000);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
