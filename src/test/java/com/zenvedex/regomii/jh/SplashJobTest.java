/*
 * Robolectric tests of SplashActivity in both Bluetooth states. With the adapter on, the splash
 * shows the version text "V1.0", then finishes and starts BluetoothListActivity. With the adapter
 * off, it asks for ACTION_REQUEST_ENABLE: a cancelled answer finishes it, and an OK answer opens
 * the device list.
 */
package com.zenvedex.regomii.jh;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import com.zenvedex.regomii.jh.activity.BluetoothListActivity;
import com.zenvedex.regomii.jh.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashJobTest {

    @Test
    public void bluetoothOnShowsTheVersionThenTheDeviceList() {
        // The enabled flag is set before the activity starts, because the assertions below expect
        // what the activity does on start to follow this state.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SplashActivity splash = AppDriver.start(SplashActivity.class);
        assertEquals("V1.0", ((TextView) splash.findViewById(R.id.tv_version)).getText().toString());
        // The two run calls bracket the hand-over: after 1900 the splash must still be open, and
        // after 2100 in total it must be finishing.
        AppDriver.run(1900);
        assertFalse(splash.isFinishing());
        AppDriver.run(200);
        assertTrue(splash.isFinishing());
        assertEquals(BluetoothListActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndCancelCloses() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        SplashActivity splash = AppDriver.start(SplashActivity.class);
        ShadowActivity.IntentForResult request = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Each case gets its own activity: this one is finishing after the cancel, so the OK
        // answer is tested on a second instance started below.
        shadowOf(splash).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(splash.isFinishing());

        SplashActivity again = AppDriver.start(SplashActivity.class);
        Intent enable = shadowOf(again).getNextStartedActivityForResult().intent;
        shadowOf(again).receiveResult(enable, Activity.RESULT_OK, null);
        assertEquals(BluetoothListActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
