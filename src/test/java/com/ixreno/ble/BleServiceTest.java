/*
 * Robolectric tests of BleService's connection handling and operation queue, run on shadow
 * Bluetooth classes. setUp binds the service with a proxy callback that records each invoked
 * method name in calls. It also sets a 15 s connect timeout and initializes the service.
 * deferringDevice installs a GATT whose write and read completions are posted to the main looper,
 * and it records in issued each operation that reached the device. The tests then drive
 * connection, disconnection and looper time by hand and compare both lists.
 */
package com.ixreno.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.ixreno.ble.util.GattUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static com.ixreno.ble.constants.BleUUIDS.CHARACTERS;
import static com.ixreno.ble.constants.BleUUIDS.PRIMARY_SERVICE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
    /**
     * Device address used for every connection in these tests.
     */
    private static final String MAC = "C4:7F:0E:00:00:01";
    /**
     * BleCallBack method names, in the order the service invoked them.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Operations that reached the shadow GATT, recorded before their completion is passed on.
     */
    private final List<String> issued = new ArrayList<>();
    private BleService service;
    private BluetoothGatt gatt;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleCallBack callBack = (BleCallBack) Proxy.newProxyInstance(BleCallBack.class.getClassLoader(),
                new Class<?>[]{BleCallBack.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        // setupService runs the service's creation. onBind gets no intent, and the binder's
        // getService takes the recording callback.
        service = ((BleService.LocalBinder) Robolectric.setupService(BleService.class).onBind(null)).getService(callBack);
        // 15000 ms; the timeout test idles to just below this and then just past it.
        service.setConnectTimeout(15000);
        service.initialize();
    }

    /** A device that, like a real one, answers writes and reads later on the main looper. */
    private void deferringDevice() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        Handler main = new Handler(Looper.getMainLooper());
        // Runs when the service opens a GATT to this device. It gives the GATT one primary service
        // with a readable and a writable characteristic, and wraps the service's own callback.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            BluetoothGattService s = new BluetoothGattService(PRIMARY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            s.addCharacteristic(new BluetoothGattCharacteristic(CHARACTERS[3],
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
            s.addCharacteristic(new BluetoothGattCharacteristic(CHARACTERS[4],
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            // Preset value, so a read of this characteristic has something to return.
            s.getCharacteristic(CHARACTERS[3]).setValue(new byte[]{20, 0});
            shadowOf(g).addDiscoverableService(s);
            BluetoothGattCallback app = shadowOf(g).getGattCallback();
            // Connection and discovery pass straight through; only the completions of writes and
            // reads are held back.
            shadowOf(g).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    app.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    app.onServicesDiscovered(g, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    issued.add("write");
                    // Posting lets the test see whether the service waits for this completion
                    // before it issues its next operation.
                    main.post(() -> app.onCharacteristicWrite(g, c, status));
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int status) {
                    issued.add("read");
                    main.post(() -> app.onCharacteristicRead(g, c, v, status));
                }
            });
            // Kept so the test can drive this connection; each new connect replaces it.
            gatt = g;
        });
    }

    @Test
    public void queuedOperationsWaitForTheDeviceAndARemoteDropIsAnError() {
        deferringDevice();
        assertTrue(service.connect(MAC, false));
        shadowOf(gatt).notifyConnection(MAC);
        assertEquals(BluetoothProfile.STATE_CONNECTED, service.getConnectionState(MAC));

        BluetoothGattCharacteristic query = GattUtil.getGattCharacteristic(gatt, PRIMARY_SERVICE, CHARACTERS[4]);
        BluetoothGattCharacteristic answer = GattUtil.getGattCharacteristic(gatt, PRIMARY_SERVICE, CHARACTERS[3]);
        assertTrue(service.queueSend(gatt, query, new byte[]{0x27}, false));
        assertTrue(service.read(gatt, answer));
        // The read is queued behind the write, so only the write has reached the device until the
        // write's completion runs.
        assertEquals(asList("write"), issued);
        shadowOf(getMainLooper()).idle();
        assertEquals(asList("write", "read"), issued);
        // The service discovers services by itself after connecting, and completions are reported
        // in the order they were issued.
        assertEquals(asList("onConnected", "onServicesDiscovered", "onCharacteristicWrite", "onCharacteristicRead"), calls);

        calls.clear();
        // A disconnection the app did not ask for is reported as an error before the disconnect.
        // The GATT is then closed and forgotten.
        shadowOf(gatt).notifyDisconnection(MAC);
        assertEquals(asList("onConnectionError", "onDisconnected"), calls);
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(service.getBluetoothGatt(MAC));
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, service.getConnectionState(MAC));
    }

    @Test
    public void aWriteOnADroppedLinkIsRefusedAndDoesNotHoldTheQueue() {
        deferringDevice();
        service.connect(MAC, false);
        shadowOf(gatt).notifyConnection(MAC);
        BluetoothGatt dropped = gatt;
        BluetoothGattCharacteristic query = GattUtil.getGattCharacteristic(dropped, PRIMARY_SERVICE, CHARACTERS[4]);
        shadowOf(dropped).notifyDisconnection(MAC);
        // The old GATT is gone, so even a direct send is refused.
        assertFalse(service.send(dropped, query, new byte[]{0x27}, false));

        service.connect(MAC, false);
        shadowOf(gatt).notifyConnection(MAC);
        assertTrue(service.queueSend(gatt, GattUtil.getGattCharacteristic(gatt, PRIMARY_SERVICE, CHARACTERS[4]), new byte[]{0x27}, false));
        // Only the new write reached the device, so the refused write left nothing pending ahead
        // of it.
        assertEquals(asList("write"), issued);
    }

    @Test
    public void aConnectionThatNeverComesTimesOut() {
        deferringDevice();
        service.connect(MAC, false);
        // At 14.9 s nothing has been reported; the next 200 ms cross the 15 s timeout, and it
        // fires once.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(14900));
        assertEquals(asList(), calls);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(asList("onConnectTimeout"), calls);

        // Disconnecting after a timeout closes the GATT but reports no further callback, unlike
        // the remote drop in the first test.
        service.disconnect(MAC);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(asList("onConnectTimeout"), calls);
    }
}
