/*
 * Opens each settings screen from the home screen and checks what it shows and what it writes:
 * system setup, battery setup, inverter info, water tank and event record. A PanelSettings wraps
 * the panel connected in @Before. Through it, tests read or change a config register with
 * panel.config and feed in readings, alarms and events. Small helpers drive the screens: open
 * reaches a screen, tap opens a row's dialog, enter and pick fill in and confirm a dialog, and
 * answer returns the toast that results. showing, tank and page wait until the screen displays the
 * expected state.
 */
package com.zenvedex.regomii.jh;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zenvedex.regomii.jh.activity.LauncherActivity;
import com.zenvedex.regomii.jh.utils.PreferencesUtil;
import com.zenvedex.stubs.PanelSettings;
import com.zenvedex.stubs.PanelStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import static com.zenvedex.regomii.jh.AppDriver.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings jobs, each from its screen as the home screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    /**
     * The connected panel itself, used to withhold, refuse or restore its replies to a command.
     */
    private PanelStandIn stand;
    /**
     * Register view of the same panel, for reading what the app wrote and changing what the panel
     * reports.
     */
    private PanelSettings panel;
    private LauncherActivity home;
    /**
     * The screen reached by the last open call; every view lookup in the helpers goes through it.
     */
    private Activity screen;

    @Before
    public void connect() {
        stand = AppDriver.panel();
        panel = new PanelSettings(stand);
        home = AppDriver.openHome();
    }

    @After
    public void close() {
        AppDriver.closeAll();
    }

    @Test
    public void systemSetUpShowsTheConfigAndSetsTheDateFormat() {
        open(R.id.button_meun, R.id.tv_meun_systemsetup);
        // Waits for the panel's clock to show before reading the other rows, so the config has
        // arrived.
        showing(R.id.tv_datetime, "2023-11-14 22:13");
        assertEquals("Celsius (°C)", text(R.id.tv_temperatureunit));
        assertEquals("24-hour", text(R.id.tv_timeformat));
        assertEquals("300s", text(R.id.tv_standbytime));
        Dialog list = tap(R.id.dateformat_layout);
        assertEquals(0, checkedRow(list));
        // Row 2 of the date format list is dd-MM-yyyy, as the date line and the label then show.
        assertEquals(string(R.string.toast_response_successful), pick(list, 2));
        assertFalse(list.isShowing());
        showing(R.id.tv_datetime, "14-11-2023 22:13");
        assertEquals("dd-MM-yyyy", text(R.id.tv_dateformat));
    }

    @Test
    public void systemSetUpSetsTheClockNeverStandbyAndFactoryValues() {
        open(R.id.button_meun, R.id.tv_meun_systemsetup);
        showing(R.id.tv_standbytime, "300s");
        TimeZone phone = TimeZone.getDefault();
        // The phone's zone is moved to GMT+08:00 for the pick and restored in finally, so later
        // tests keep their own zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        try {
            Dialog picker = tap(R.id.datetimeset_layout);
            int[] wheels = {R.id.widget_np_year, R.id.widget_np_month, R.id.widget_np_day, R.id.widget_np_hour, R.id.widget_np_minute};
            int[] picked = {2024, 3, 5, 14, 30};
            for (int i = 0; i < wheels.length; i++) {
                ((NumberPicker) picker.findViewById(wheels[i])).setValue(picked[i]);
            }
            assertEquals(string(R.string.toast_response_successful), answer(picker.findViewById(R.id.widget_date_ok)::performClick));
        } finally {
            TimeZone.setDefault(phone);
        }
        // The register holds the picked wall-clock time as UTC epoch seconds, so the phone's +8
        // hour offset is not applied to it.
        assertEquals(LocalDateTime.of(2024, 3, 5, 14, 30).toEpochSecond(ZoneOffset.UTC), panel.config(0x0002));
        showing(R.id.tv_datetime, "2024-03-05 14:30");

        // Never standby toggles register 0x002B: it is 1 when selected, which disables the standby
        // time row, and 0 again after the second tap.
        answer(() -> screen.findViewById(R.id.imageButton_never).performClick());
        assertEquals(1, panel.config(0x002B));
        AppDriver.until(() -> screen.findViewById(R.id.imageButton_never).isSelected());
        assertFalse(screen.findViewById(R.id.standbytime_layout).isEnabled());
        answer(() -> screen.findViewById(R.id.imageButton_never).performClick());
        assertEquals(0, panel.config(0x002B));
        AppDriver.until(() -> screen.findViewById(R.id.standbytime_layout).isEnabled());
        View never = screen.findViewById(R.id.imageButton_never);
        // Two taps in a row before any reply. The wait below passes once the button ends up
        // selected and no message dialog is left showing.
        answer(() -> {
            never.performClick();
            never.performClick();
        });
        AppDriver.until(() -> never.isSelected() && ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d.isShowing() && d.findViewById(R.id.tv_msg) != null));

        // The date format register is set to 2 from the panel side, so the factory reset has
        // something to change; afterwards the label reads yyyy-MM-dd.
        panel.config(0x0028, 2);
        showing(R.id.tv_dateformat, "dd-MM-yyyy");
        Dialog prompt = tap(R.id.button_restore);
        assertEquals(string(R.string.hint_restore_factory), ((TextView) prompt.findViewById(R.id.tv_message)).getText().toString());
        // Saying no closes the prompt without a reset.
        prompt.findViewById(R.id.button_no).performClick();
        assertFalse(prompt.isShowing());
        prompt = tap(R.id.button_restore);
        assertEquals(string(R.string.toast_response_successful), answer(prompt.findViewById(R.id.button_yes)::performClick));
        showing(R.id.tv_dateformat, "yyyy-MM-dd");
    }

    @Test
    public void standbyTimeIsCheckedAndRefusalsAndSilenceAreReported() {
        open(R.id.button_meun, R.id.tv_meun_systemsetup);
        showing(R.id.tv_standbytime, "300s");
        Dialog input = tap(R.id.standbytime_layout);
        assertEquals("Range:10-1800,Step:1", ((TextView) input.findViewById(R.id.tv_hint)).getText().toString());
        // Values below 10, above 1800, empty, non-numeric and negative are each refused with a
        // toast. The dialog stays open and the register keeps 300.
        for (String wrong : new String[]{"9", "1801", "", "12a", "-20"}) {
            assertEquals(wrong, string(R.string.toast_input_value), enter(input, wrong));
            assertTrue(input.isShowing());
        }
        assertEquals(300, panel.config(0x002C));
        // Both ends of the range are accepted, and each accepted entry closes its dialog.
        for (String right : new String[]{"10", "1800"}) {
            Dialog d = tap(R.id.standbytime_layout);
            assertEquals(string(R.string.toast_response_successful), enter(d, right));
            assertFalse(d.isShowing());
            assertEquals(Long.parseLong(right), panel.config(0x002C));
        }
        showing(R.id.tv_standbytime, "1800s");

        // refuse makes the panel reject the write, which shows the failed toast. ignore(0x30) then
        // makes the panel send no reply, which shows the timeout toast. In both cases the dialog
        // stays open and the register keeps 1800.
        panel.refuse(0x002C);
        input = tap(R.id.standbytime_layout);
        assertEquals(string(R.string.toast_response_failed), enter(input, "600"));
        assertTrue(input.isShowing());
        stand.ignore(0x30);
        assertEquals(string(R.string.toast_response_timeout), enter(input, "600"));
        assertTrue(input.isShowing());
        assertEquals(1800, panel.config(0x002C));
    }

    @Test
    public void systemListRowsMapToDeviceCodesAndBack() {
        open(R.id.button_meun, R.id.tv_meun_systemsetup);
        showing(R.id.tv_datetime, "2023-11-14 22:13");
        Dialog units = tap(R.id.temperatureunit_layout);
        assertEquals(0, checkedRow(units));
        pick(units, 1);
        assertEquals(0, panel.config(0x0023));
        showing(R.id.tv_temperatureunit, "Fahrenheit (°F)");
        units = tap(R.id.temperatureunit_layout);
        assertEquals(1, checkedRow(units));
        pick(units, 0);
        assertEquals(1, panel.config(0x0023));

        Dialog times = tap(R.id.timeformat_layout);
        assertEquals(1, checkedRow(times));
        pick(times, 0);
        assertEquals(1, panel.config(0x0029));
        showing(R.id.tv_datetime, "2023-11-14 10:13 PM");
        assertEquals("12-hour", text(R.id.tv_timeformat));
        assertEquals(0, checkedRow(tap(R.id.timeformat_layout)));
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        panel.config(0x0028, 1);
        showing(R.id.tv_dateformat, "MM-dd-yyyy");
        assertEquals(1, checkedRow(tap(R.id.dateformat_layout)));
    }

    @Test
    public void batterySetUpWaitsForTheConfigThenShowsAndSetsTypeAndCapacity() {
        // The panel's answer to command 0x50 is saved and then withheld, so the screen opens
        // without its battery config.
        PanelStandIn.Answer query = stand.answer(0x50);
        stand.ignore(0x50);
        open(R.id.battery_layout);
        Dialog none = ShadowDialog.getLatestDialog();
        // Until the config arrives no row opens a dialog: the latest dialog is still the one from
        // before.
        for (int row : new int[]{R.id.batterytype_layout, R.id.batterycapacity_layout, R.id.chargerate_layout,
                R.id.lowvoltage_layout, R.id.constantvoltage_layout, R.id.floatvoltage_layout}) {
            assertSame(none, tap(row));
        }
        // Putting the saved answer back lets the config through, and the rows fill in.
        stand.on(0x50, query);
        showing(R.id.tv_batterycapacity, "100AH");
        assertEquals("AGM", text(R.id.tv_batterytype));
        assertEquals("0.20C", text(R.id.tv_chargerate));
        assertEquals("11.0V", text(R.id.tv_lowvoltage));
        assertEquals("14.4V", text(R.id.tv_constantvoltage));
        assertEquals("13.6V", text(R.id.tv_floatvoltage));
        assertEquals(string(R.string.toast_response_successful), enter(tap(R.id.batterycapacity_layout), "200"));
        showing(R.id.tv_batterycapacity, "200AH");

        // codes maps a list row to the type code written to register 0x000B, which is also the
        // index into the batterytype array. Rows are picked from 3 down to 0.
        int[] codes = {0, 1, 5, 7};
        for (int row = 3; row >= 0; row--) {
            Dialog types = tap(R.id.batterytype_layout);
            // The checked row is the one picked last. On the first pass (row 3) it is row 0, for
            // the panel's starting type; after that it is row + 1.
            assertEquals(row == 3 ? 0 : row + 1, checkedRow(types));
            assertEquals(string(R.string.toast_response_successful), pick(types, row));
            assertEquals(codes[row], panel.config(0x000B));
            showing(R.id.tv_batterytype, RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.batterytype)[codes[row]]);
        }
        // Code 3 is not in codes, so the list shows no checked row (-1) even though the label
        // reads Calcium.
        panel.config(0x000B, 3);
        showing(R.id.tv_batterytype, "Calcium");
        assertEquals(-1, checkedRow(tap(R.id.batterytype_layout)));
    }

    @Test
    public void batteryRangesFollowTheTypeAndTheRatedVoltage() {
        open(R.id.battery_layout);
        showing(R.id.tv_batterycapacity, "100AH");
        // Capacity takes whole numbers from 50 to 3000, so "1.5" is refused.
        check(R.id.batterycapacity_layout, 0x000C, "49", "3001", "1.5", "50=50", "3000=3000");
        // Charge rate runs from 0.10 to 0.30 with at most two decimals and is sent times 100, so
        // 0.10 writes 10; "0.123" is refused.
        check(R.id.chargerate_layout, 0x0015, "0.09", "0.31", "0.123", "0.10=10", "0.3=30");
        // Voltages are sent times 10, so 10.5 V writes 105; "11.05" is refused by the 0.1 step.
        check(R.id.lowvoltage_layout, 0x000D, "10.4", "12.1", "11.05", "10.5=105", "12=120");
        check(R.id.constantvoltage_layout, 0x0016, "13.9", "15.3", "14.0=140", "15.2=152");
        check(R.id.floatvoltage_layout, 0x0018, "13.1", "14.1", "13.2=132", "14.0=140");

        // With type code 7, shown as LFP, the charge rate may go up to 1.00.
        panel.config(0x000B, 7);
        showing(R.id.tv_batterytype, "LFP");
        check(R.id.chargerate_layout, 0x0015, "1.01", "1.00=100", "0.53=53", "0.59=59");

        // Register 0x0021 set to 24 doubles the 12 V limits: low voltage 10.5-12.0 becomes
        // 21.0-24.0, constant 14.0-15.2 becomes 28.0-30.4, and float 13.2-14.0 becomes 26.4-28.0.
        // The capacity change gives showing a value to wait on, so the new limits are in place
        // before the checks.
        panel.config(0x0021, 24);
        panel.config(0x000C, 240);
        showing(R.id.tv_batterycapacity, "240AH");
        check(R.id.lowvoltage_layout, 0x000D, "20.9", "24.1", "21.0=210", "24.0=240");
        check(R.id.constantvoltage_layout, 0x0016, "27.9", "30.5", "28=280", "30.4=304");
        check(R.id.floatvoltage_layout, 0x0018, "26.3", "28.1", "26.4=264", "28.0=280");

        // At 48 the limits are four times the 12 V ones; for example, float 13.2-14.0 becomes
        // 52.8-56.0, as the hint shows.
        panel.config(0x0021, 48);
        panel.config(0x000C, 480);
        showing(R.id.tv_batterycapacity, "480AH");
        assertEquals("Range:52.8-56.0,Step:0.1", ((TextView) tap(R.id.floatvoltage_layout).findViewById(R.id.tv_hint)).getText().toString());
        check(R.id.lowvoltage_layout, 0x000D, "41.9", "48.1", "42.0=420", "48.0=480");
        check(R.id.constantvoltage_layout, 0x0016, "55.9", "60.9", "56.0=560", "60.8=608");
        check(R.id.floatvoltage_layout, 0x0018, "52.7", "56.1", "52.8=528", "56.0=560");
    }

    @Test
    public void inverterInfoShowsReadingsAndSetsTheAeaLimit() {
        open(R.id.inverterinfo_layout);
        showing(R.id.tv_outpower, "1200W");
        showing(R.id.tv_status, "Inverting");
        showing(R.id.tv_outvoltage, "230.1V");
        showing(R.id.tv_outcurrent, "4.0A");
        showing(R.id.tv_outprecent, "52%");
        showing(R.id.tv_chargecurrent, "45.5A");
        showing(R.id.tv_aea, "16A");
        assertEquals(string(R.string.toast_response_successful), enter(tap(R.id.aea_layout), "20"));
        showing(R.id.tv_aea, "20A");
        // New readings from the panel; the charge current and status labels must follow them.
        panel.inverter(4, 2299, 10, 5, 230, 900);
        showing(R.id.tv_chargecurrent, "45.0A");
        showing(R.id.tv_status, "Bypass");
    }

    @Test
    public void aeaRangeFollowsTheRatedPower() {
        open(R.id.inverterinfo_layout);
        showing(R.id.tv_aea, "16A");
        // At the starting rated power the AEA limit runs from 3 to 32 A, in whole amps.
        check(R.id.aea_layout, 0x000F, "2", "33", "3.5", "3=3", "32=32");
        // Each pair is a rated power written to 0x0020 and the AEA maximum expected for it; for
        // example, 500 allows up to 90 A.
        long[][] powers = {{150, 16}, {500, 90}, {80, 16}, {400, 32}};
        for (long[] p : powers) {
            panel.config(0x0020, p[0]);
            // The limit is set to max - 1 first, and the wait for it on screen makes sure the
            // screen has read the new rated power before max and max + 1 are tried.
            panel.config(0x000F, p[1] - 1);
            showing(R.id.tv_aea, (p[1] - 1) + "A");
            String max = String.valueOf(p[1]);
            check(R.id.aea_layout, 0x000F, String.valueOf(p[1] + 1), max + "=" + max);
        }
    }

    @Test
    public void waterTankShowsLevelImagesByBucketAndTheme() {
        open(R.id.tank_layout);
        tank("clearwater_75", "greywater_25");
        // Each row is {fresh level, grey level, fresh image suffix, grey image suffix}. A level
        // rounds up to the next multiple of 25 (1 shows 25, 26 shows 50, 25 stays 25), and a level
        // over 100 or below 0 shows the 0 image.
        int[][] levels = {{1, 0, 25, 0}, {26, 25, 50, 25}, {51, 50, 75, 50}, {76, 75, 100, 75}, {101, 100, 0, 100}, {127, -1, 0, 0}};
        for (int[] l : levels) {
            panel.water(l[0], l[1]);
            tank("clearwater_" + l[2], "greywater_" + l[3]);
        }
        // Theme 1 switches to the _white_ image set for the same rounding; 60 shows 75 and 20
        // shows 25.
        PreferencesUtil.setAppTheme(RuntimeEnvironment.getApplication(), 1);
        panel.water(60, 20);
        tank("clearwater_white_75", "greywater_white_25");
    }

    @Test
    public void eventRecordListsAlarmsAndPagesTheHistoryNewestFirst() {
        panel.alarms(new long[]{0xFFFF, 0, 0x012A, 7, 1700000000L}, new long[]{3, 1, 0x0200, 12, 1700000060L});
        for (int i = 0; i < 12; i++) {
            // Twelve events one minute apart, alternating between two device codes. The list shows
            // them newest first, five per page, so 12 events make 3 pages and the last page holds
            // 2.
            panel.event(i % 2 == 0 ? 54 : 3, 0x0100, i, 1700000000L + 60 * i);
        }
        open(R.id.button_meun, R.id.tv_meun_eventrecord);
        ListView history = screen.findViewById(R.id.listview_eventhistory);
        page("1/3", history, "1.|Inverter|2023-11-14 22:24:20", "2.|Master module|2023-11-14 22:23:20",
                "3.|Inverter|2023-11-14 22:22:20", "4.|Master module|2023-11-14 22:21:20", "5.|Inverter|2023-11-14 22:20:20");
        screen.findViewById(R.id.ib_next).performClick();
        page("2/3", history, "6.|Master module|2023-11-14 22:19:20", "7.|Inverter|2023-11-14 22:18:20",
                "8.|Master module|2023-11-14 22:17:20", "9.|Inverter|2023-11-14 22:16:20", "10.|Master module|2023-11-14 22:15:20");
        screen.findViewById(R.id.ib_next).performClick();
        page("3/3", history, "11.|Inverter|2023-11-14 22:14:20", "12.|Master module|2023-11-14 22:13:20");
        // Going back shows page 2 again, unchanged.
        screen.findViewById(R.id.ib_previous).performClick();
        page("2/3", history, "6.|Master module|2023-11-14 22:19:20", "7.|Inverter|2023-11-14 22:18:20",
                "8.|Master module|2023-11-14 22:17:20", "9.|Inverter|2023-11-14 22:16:20", "10.|Master module|2023-11-14 22:15:20");

        // The alarm tab hides the history and lists both alarms in the order they were given.
        screen.findViewById(R.id.button_alarm).performClick();
        assertTrue(screen.findViewById(R.id.button_alarm).isSelected());
        assertEquals(View.GONE, screen.findViewById(R.id.eventhistory_layout).getVisibility());
        ListView alarms = screen.findViewById(R.id.listview_alarm);
        AppDriver.until(() -> alarms.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("1.|System|2023-11-14 22:13:20", "2.|Inverter|2023-11-14 22:14:20"), rows(alarms));
    }

    @Test
    public void historyPagesFollowTheEventTotal() {
        open(R.id.button_meun, R.id.tv_meun_eventrecord);
        ListView history = screen.findViewById(R.id.listview_eventhistory);
        AppDriver.run(500);
        // With no events the page label reads 0/0 and the list is empty.
        page("0/0", history);
        for (int i = 0; i < 3; i++) {
            panel.event(3, 0x0100, i, 1700000000L + 60 * i);
        }
        // Paging re-reads the total, so after three new events, next shows page 1/1 with all
        // three.
        screen.findViewById(R.id.ib_next).performClick();
        page("1/1", history, "1.|Inverter|2023-11-14 22:15:20", "2.|Inverter|2023-11-14 22:14:20", "3.|Inverter|2023-11-14 22:13:20");
        for (int i = 3; i < 10; i++) {
            panel.event(3, 0x0100, i, 1700000000L + 60 * i);
        }
        // With ten events, previous goes to 1/2 and shows the newest five.
        screen.findViewById(R.id.ib_previous).performClick();
        page("1/2", history, "1.|Inverter|2023-11-14 22:22:20", "2.|Inverter|2023-11-14 22:21:20",
                "3.|Inverter|2023-11-14 22:20:20", "4.|Inverter|2023-11-14 22:19:20", "5.|Inverter|2023-11-14 22:18:20");
        screen.findViewById(R.id.ib_next).performClick();
        page("2/2", history, "6.|Inverter|2023-11-14 22:17:20", "7.|Inverter|2023-11-14 22:16:20",
                "8.|Inverter|2023-11-14 22:15:20", "9.|Inverter|2023-11-14 22:14:20", "10.|Inverter|2023-11-14 22:13:20");
        // Next on the last page stays there; the extra 500 ms gives any reload time to show before
        // the check.
        screen.findViewById(R.id.ib_next).performClick();
        AppDriver.run(500);
        page("2/2", history, "6.|Inverter|2023-11-14 22:17:20", "7.|Inverter|2023-11-14 22:16:20",
                "8.|Inverter|2023-11-14 22:15:20", "9.|Inverter|2023-11-14 22:14:20", "10.|Inverter|2023-11-14 22:13:20");
    }

    /** Taps the home views in turn and creates the screen the last tap started. */
    private void open(int... taps) {
        for (int id : taps) {
            home.findViewById(id).performClick();
        }
        screen = AppDriver.next();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Polls until the view's text equals expected, since readings arrive from the panel after the
     * screen opens.
     */
    private void showing(int id, String expected) {
        AppDriver.until(() -> expected.equals(text(id)));
    }

    /**
     * Returns the latest dialog shown, which is an older one if the tap opened nothing; the
     * battery test relies on this.
     */
    private Dialog tap(int id) {
        screen.findViewById(id).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** The toast that answers a tap: at once for a refused input, else after the panel's reply or the timeout. */
    private static String answer(Runnable tap) {
        // Resetting the toasts first means lastToast stays null until this tap is answered, so an
        // older toast cannot end the wait.
        ShadowToast.reset();
        tap.run();
        AppDriver.until(() -> AppDriver.lastToast() != null);
        return AppDriver.lastToast();
    }

    /**
     * Selects the row by position and id, then confirms with button2.
     */
    private static String pick(Dialog list, int row) {
        ((ListView) list.findViewById(R.id.listview_select)).performItemClick(null, row, row);
        return answer(list.findViewById(R.id.button2)::performClick);
    }

    /**
     * Fills in the text field, then confirms with button1.
     */
    private static String enter(Dialog input, String value) {
        ((EditText) input.findViewById(R.id.editText1)).setText(value);
        return answer(input.findViewById(R.id.button1)::performClick);
    }

    private static int checkedRow(Dialog list) {
        ListView rows = list.findViewById(R.id.listview_select);
        int checked = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row is rendered from the adapter, so rows off screen are checked too. The last
            // row with the checked radio icon wins, and -1 means none.
            ImageView status = rows.getAdapter().getView(i, null, rows).findViewById(R.id.iv_status);
            if (shadowOf(status.getDrawable()).getCreatedFromResId() == R.mipmap.checkedradio_icon) {
                checked = i;
            }
        }
        return checked;
    }

    /** Each value is refused with toast_input_value, or "text=sent" is accepted and writes sent to the register. */
    private void check(int row, int address, String... values) {
        for (String v : values) {
            // A value without "=" must be refused. With "=", the left part is typed and the right
            // part is the register value expected.
            String[] parts = v.split("=");
            Dialog input = tap(row);
            String toast = enter(input, parts[0]);
            if (parts.length == 1) {
                assertEquals(v, string(R.string.toast_input_value), toast);
                // A refused value leaves the dialog open, so it is cancelled with button0 before
                // the next value.
                input.findViewById(R.id.button0).performClick();
            } else {
                assertEquals(v, string(R.string.toast_response_successful), toast);
                assertEquals(v, Long.parseLong(parts[1]), panel.config(address));
            }
            // Either way the dialog must be closed after each value.
            assertFalse(v, input.isShowing());
        }
    }

    private void tank(String fresh, String grey) {
        // Image names are turned into mipmap ids at run time; getIdentifier gives 0 for a name it
        // cannot find.
        int freshId = RuntimeEnvironment.getApplication().getResources().getIdentifier(fresh, "mipmap", RuntimeEnvironment.getApplication().getPackageName());
        int greyId = RuntimeEnvironment.getApplication().getResources().getIdentifier(grey, "mipmap", RuntimeEnvironment.getApplication().getPackageName());
        AppDriver.until(() -> image(R.id.imageView_clear) == freshId && image(R.id.imageView_grey) == greyId);
    }

    private int image(int id) {
        ImageView view = screen.findViewById(id);
        // 0 means no image, the same value getIdentifier gives for no resource.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private void page(String info, ListView list, String... rows) {
        // The page label and every row must match in the same poll.
        AppDriver.until(() -> info.equals(text(R.id.tv_eventpageinfo)) && rows(list).equals(Arrays.asList(rows)));
    }

    private static List<String> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are built straight from the adapter, not from on-screen children, so every row
            // of the page counts; each row reads as index|device|time.
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.tv_index)).getText() + "|" + ((TextView) row.findViewById(R.id.tv_devicename)).getText()
                    + "|" + ((TextView) row.findViewById(R.id.tv_datetime)).getText());
        }
        return rows;
    }
}
