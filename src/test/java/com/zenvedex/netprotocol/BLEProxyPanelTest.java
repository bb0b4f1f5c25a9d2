/*
 * Exercises BLEProxy over Robolectric's Bluetooth shadows against a PanelStandIn at MAC. It covers
 * login with the empty account, login with a code after a refusal, and a connect command the panel
 * never answers. The test registers itself with the default EventBus, so every ConnectEvent and
 * ResponsePackage posted lands in events, and await pumps the main looper until one matches and
 * takes it out. ProtocolConstant is static state that BLEProxy updates and the tests read, and
 * setUp seeds its Connect_Device before any connect.
 */
package com.zenvedex.netprotocol;

import android.bluetooth.BluetoothAdapter;

import com.zenvedex.model.BLEDevice;
import com.zenvedex.model.ConnectEvent;
import com.zenvedex.netprotocol.request.control.RequestControlLogin;
import com.zenvedex.netprotocol.response.ResponsePackage;
import com.zenvedex.stubs.PanelStandIn;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BLEProxyPanelTest {
    private static final String MAC = "C4:7F:0E:12:34:56";
    /**
     * A copy-on-write list lets await iterate and remove while the subscriber methods add, without
     * a ConcurrentModificationException.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private PanelStandIn panel;

    @Subscribe
    public void onEvent(ConnectEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onEvent(ResponsePackage response) {
        events.add(response);
    }

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        panel = new PanelStandIn("RV-Panel", MAC);
        // Connect_Device is static and is not reset between tests, so each setUp replaces it with
        // this panel.
        ProtocolConstant.Connect_Device = new BLEDevice("RV-Panel", MAC, -60, new byte[0]);
        EventBus.getDefault().register(this);
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // BLEProxy is a singleton, so the link is dropped here or the next test would start
        // connected.
        BLEProxy.getInstance().disconnect(MAC);
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper in 10 ms steps, giving BLEProxy's sending thread real time, until a match. */
    private Object await(Predicate<Object> match) {
        // 500 steps of 10 ms give up after 5 s of looper time, and each step also sleeps 5 ms of
        // real time.
        for (int step = 0; step < 500; step++) {
            for (Object e : events) {
                if (match.test(e)) {
                    // Removing the match lets two awaits of the same kind in a row each get their
                    // own response, as the two code logins below need.
                    events.remove(e);
                    return e;
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException ignored) {
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        throw new AssertionError("nothing matched in " + events);
    }

    private int loginStatus(UserOperationTypeEnum op) {
        return ((ResponsePackage) await(e -> e instanceof ResponsePackage
                && ((ResponsePackage) e).getOperationType() == op)).getResponseStatus();
    }

    @Test
    public void connectsAndLogsInWithTheEmptyAccount() {
        byte[] key = {0x21, (byte) 0xFD, 0x7E, (byte) 0xFE};
        panel.setKey(key);
        BLEProxy.getInstance().connect(MAC);
        // Status 0 comes with a successful login, after which the panel's key has become the
        // protocol key.
        assertEquals(0, loginStatus(UserOperationTypeEnum.Operation_Control_EmptyLogin_Type));
        assertEquals(DeviceStatusEnum.Device_User_Login, ProtocolConstant.Device_Status);
        assertArrayEquals(key, ProtocolConstant.ProtocolDesKey);
    }

    @Test
    public void refusedLoginGivesAStatusAndOnlyTheRightCodeLogsIn() {
        panel.setEmptyLoginAllowed(false);
        panel.setVerificationCode("4321");
        BLEProxy.getInstance().connect(MAC);
        assertEquals(PanelStandIn.STATUS_REFUSED,
                loginStatus(UserOperationTypeEnum.Operation_Control_EmptyLogin_Type));
        assertNotEquals(DeviceStatusEnum.Device_User_Login, ProtocolConstant.Device_Status);

        // Only the code set on the panel logs in: 9999 gets the same refusal status as the empty
        // login, and 4321 gets 0.
        BLEProxy.getInstance().sendDeviceData(MAC, new RequestControlLogin("user", "9999").getProtocolPackage());
        assertEquals(PanelStandIn.STATUS_REFUSED, loginStatus(UserOperationTypeEnum.Operation_Control_Login_Type));
        BLEProxy.getInstance().sendDeviceData(MAC, new RequestControlLogin("user", "4321").getProtocolPackage());
        assertEquals(0, loginStatus(UserOperationTypeEnum.Operation_Control_Login_Type));
        assertEquals(DeviceStatusEnum.Device_User_Login, ProtocolConstant.Device_Status);
    }

    @Test
    public void unansweredConnectCommandGivesConnectEvent4() {
        // The panel drops every packet of command 0x10, so connect gets no reply; the test needs
        // only that a ConnectEvent with status 4 follows and the link is down.
        panel.ignore(0x10);
        BLEProxy.getInstance().connect(MAC);
        await(e -> e instanceof ConnectEvent && ((ConnectEvent) e).getStatus() == 4);
        assertFalse(BLEProxy.getInstance().isConnected(MAC));
    }
}
