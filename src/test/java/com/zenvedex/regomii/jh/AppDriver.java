package com.zenvedex.regomii.jh;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvedex.regomii.jh.activity.BluetoothListActivity;
import com.zenvedex.regomii.jh.activity.LauncherActivity;
import com.zenvedex.stubs.PanelStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.LinkedHashMap;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user and the Android host would, for the tests. */
public final class AppDriver {
    public static final String PANEL_NAME = "RV-Panel";
    public static final String PANEL_MAC = "C4:7F:51:00:12:34";
    private static final Map<Activity, ActivityController<?>> controllers = new LinkedHashMap<>();

    private AppDriver() {
    }

    /** Bluetooth on, location on and granted, and the panel advertising; an earlier test's screens are ended. */
    public static PanelStandIn panel() {
        for (ActivityController<?> controller : controllers.values()) {
            controller.close();
        }
        controllers.clear();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PanelStandIn panel = new PanelStandIn(PANEL_NAME, PANEL_MAC);
        panel.advertise(-55);
        return panel;
    }

    /** Runs the main looper in 10 ms steps, giving BLEProxy's sending thread real time. */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 10) {
            step();
        }
    }

    /** Runs the main looper until the condition holds, for at most 8 s of looper time. */
    public static void until(BooleanSupplier condition) {
        until(condition, 8000);
    }

    /** Runs the main looper until the condition holds, for at most the given looper time. */
    public static void until(BooleanSupplier condition, long millis) {
        for (long t = 0; t < millis && !condition.getAsBoolean(); t += 10) {
            step();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    private static void step() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    public static <T extends Activity> T start(Class<T> type) {
        return build(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    private static <T extends Activity> T build(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The lifecycle controller of an activity that start() or next() created. */
    public static ActivityController<?> controller(Activity activity) {
        return controllers.get(activity);
    }

    /** Creates the activity the app started last, as Android would, or null if it started none. */
    public static Activity next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            return build(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the first device row once the scan has listed it. */
    public static void tapFirstDevice(BluetoothListActivity list) {
        ListView rows = list.findViewById(R.id.mListView);
        until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 1);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
    }

    /** From the device list, taps the panel and waits for the home screen; the list then ends, as on Android. */
    public static LauncherActivity openHome() {
        BluetoothListActivity list = start(BluetoothListActivity.class);
        tapFirstDevice(list);
        until(list::isFinishing);
        LauncherActivity home = (LauncherActivity) next();
        controller(list).close();
        return home;
    }

    /** The text of the latest toast, also of one the app shows through its own view. */
    public static String lastToast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        Toast toast = ShadowToast.getLatestToast();
        if (text == null && toast != null && toast.getView() != null) {
            text = ((TextView) toast.getView().findViewById(R.id.tv_message_toast)).getText();
        }
        return text == null ? null : text.toString();
    }
}
