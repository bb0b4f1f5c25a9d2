package com.zenvedex.regomii.jh;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvedex.regomii.jh.activity.BluetoothListActivity;
import com.zenvedex.regomii.jh.activity.LauncherActivity;
import com.zenvedex.stubs.PanelStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a user and the Android host would, for the tests. */
public final class AppDriver {
    public static final String PANEL_NAME = "RV-Panel";
    public static final String PANEL_MAC = "C4:7F:51:00:12:34";

    private static final List<ActivityController<?>> built = new ArrayList<>();
    private static ActivityController<?> top;

    private AppDriver() {
    }

    /** Bluetooth on, location on and granted, and the panel advertising. */
    public static PanelStandIn panel() {
        closeAll();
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

    /**
     * Runs the main looper until the condition holds; gives up once 8 s of looper time and 8 s of
     * real time have passed (the app's pollers are java.util.Timers, on real time).
     */
    public static void until(BooleanSupplier condition) {
        until(condition, 8000);
    }

    public static void until(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        for (long t = 0; (t < millis || System.currentTimeMillis() < end) && !condition.getAsBoolean(); t += 10) {
            step();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached; last toast: " + lastToast() + "; latest dialog: " + texts(ShadowDialog.getLatestDialog()));
        }
    }

    /** The texts a dialog shows, to tell in a failure where the app stood. */
    private static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        List<View> views = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            views.add(dialog.getWindow().getDecorView());
        }
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof TextView) {
                texts.add(((TextView) views.get(i)).getText().toString());
            } else if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int c = 0; c < group.getChildCount(); c++) {
                    views.add(group.getChildAt(c));
                }
            }
        }
        return texts;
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
        return build(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /** Builds an activity that {@link #closeAll} ends. */
    public static <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        built.add(controller);
        top = controller;
        return controller;
    }

    /** The lifecycle controller of an activity that start() or next() created. */
    public static ActivityController<?> controller(Activity activity) {
        for (ActivityController<?> controller : built) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        return null;
    }

    /** Ends every activity built, newest first, so none stays subscribed into the next test. */
    public static void closeAll() {
        for (int i = built.size() - 1; i >= 0; i--) {
            built.get(i).close();
        }
        built.clear();
        ShadowDialog.reset();
    }

    /**
     * Creates the activity the app started last, as Android would, or null if it started none; then
     * ends the activities that have finished.
     */
    public static Activity next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Activity next = build(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            for (ActivityController<?> finished : new ArrayList<>(built)) {
                if (finished.get().isFinishing()) {
                    finished.close();
                    built.remove(finished);
                }
            }
            return next;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** As next(), pausing and stopping the activity made last, as Android does to the one a new activity covers. */
    public static Activity cover() {
        ActivityController<?> below = top;
        below.pause();
        Activity shown = next();
        below.stop();
        return shown;
    }

    /** Taps the first device row once the scan has listed it. */
    public static void tapFirstDevice(BluetoothListActivity list) {
        ListView rows = list.findViewById(R.id.mListView);
        until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 1);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
    }

    /** From the device list, taps the panel and waits for the home screen; returns it. */
    public static LauncherActivity openHome() {
        BluetoothListActivity list = start(BluetoothListActivity.class);
        tapFirstDevice(list);
        until(list::isFinishing);
        return (LauncherActivity) next();
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The text of the last toast shown (the app's toasts carry it in their own view). */
    public static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.tv_message_toast)).getText().toString();
    }
}
