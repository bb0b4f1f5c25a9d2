package com.zenvedex.regomii.jh;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvedex.regomii.jh.activity.BluetoothListActivity;
import com.zenvedex.stubs.PanelStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceListJobTest {

    /** Each listed row as "name|Mac:..|Rssi:..dbm|icon resource name", once the scan window is over. */
    private static List<String> rows(BluetoothListActivity list) {
        AppDriver.run(3000);
        ListView view = list.findViewById(R.id.mListView);
        List<String> rows = new ArrayList<>();
        // Position 0 is skipped, so the adapter's first view never appears in the result; with
        // nothing found, the list is empty, which the permission test relies on.
        for (int i = 1; i < view.getAdapter().getCount(); i++) {
            View row = view.getAdapter().getView(i, null, view);
            // The bar icon is identified by the drawable resource it was created from, turned into
            // an entry name such as signal_b_5 below.
            int icon = shadowOf(((ImageView) row.findViewById(R.id.iv_rssi)).getDrawable()).getCreatedFromResId();
            rows.add(text(row, R.id.tv_blename) + "|" + text(row, R.id.tv_blemac) + "|" + text(row, R.id.tv_rssi)
                    + "|" + list.getResources().getResourceEntryName(icon));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void pullDown(View view) {
        // Simulates a downward drag on the list: press at y 10, moves to y 200 and 400, release at
        // 400, each event 50 ms apart. The first test expects this drag to start a new scan.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    @After
    public void closeActivities() {
        AppDriver.closeAll();
    }

    @Test
    public void theScanListsThePanelAndRefreshOrPullDownScansAgain() {
        PanelStandIn panel = AppDriver.panel();
        BluetoothListActivity list = AppDriver.start(BluetoothListActivity.class);
        assertEquals(List.of("RV-Panel|Mac:C4:7F:51:00:12:34|Rssi:-55dbm|signal_b_5"), rows(list));

        panel.advertise(-75);
        list.findViewById(R.id.button_refresh).performClick();
        assertEquals(List.of("RV-Panel|Mac:C4:7F:51:00:12:34|Rssi:-75dbm|signal_b_3"), rows(list));

        panel.advertise(-92);
        pullDown(list.findViewById(R.id.mListView));
        assertEquals(List.of("RV-Panel|Mac:C4:7F:51:00:12:34|Rssi:-92dbm|signal_b_1"), rows(list));
    }

    @Test
    public void signalBarsFollowTheRssiBounds() {
        AppDriver.panel().stopAdvertising();
        // Each pair straddles a bar threshold: -59 gets five bars but -60 four, -70 three, -80 and
        // -89 two, and -90 one.
        int[] rssi = {-59, -60, -70, -80, -89, -90};
        for (int i = 0; i < rssi.length; i++) {
            new PanelStandIn("P" + i, "C4:7F:51:00:00:0" + i).advertise(rssi[i]);
        }
        List<String> rows = rows(AppDriver.start(BluetoothListActivity.class));
        List<String> bars = new ArrayList<>();
        for (String row : rows) {
            // Keeps the digit after the last underscore of the icon name, so signal_b_4 becomes 4.
            bars.add(row.substring(row.lastIndexOf('_') + 1));
        }
        assertEquals(List.of("5", "4", "3", "2", "2", "1"), bars);
    }

    @Test
    public void locationPermissionAndLocationSettingComeBeforeTheScan() {
        AppDriver.panel();
        Context app = RuntimeEnvironment.getApplication();
        // With fine location denied, the screen only requests the permission and lists nothing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothListActivity asking = AppDriver.start(BluetoothListActivity.class);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(List.of(), rows(asking));
        // Drops the activities started so far, so the later getNextStartedActivity call returns
        // the settings intent.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted but the GPS provider is off. A fresh activity run through
        // setup() must show the location-disabled dialog instead of scanning.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<BluetoothListActivity> list = AppDriver.build(BluetoothListActivity.class,
                new Intent(app, BluetoothListActivity.class)).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.scan_tips_location_service_disabled),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the click's effects time to run before the started intent is read.
        AppDriver.run(100);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(list.get()).getNextStartedActivity().getAction());
        assertEquals(List.of(), rows(list.get()));

        // Pausing and resuming with GPS still off brings the dialog back; its negative button
        // finishes the screen.
        list.pause().resume();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.run(100);
        assertTrue(list.get().isFinishing());
    }
}
