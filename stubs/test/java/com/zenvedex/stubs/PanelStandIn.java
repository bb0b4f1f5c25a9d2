// Stands in for the RV control panel (a BLE peripheral) on Robolectric's Bluetooth shadows.
package com.zenvedex.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zenvedex.netprotocol.DataVerifyEnum;
import com.zenvedex.netprotocol.ProtocolPackage;
import com.zenvedex.netprotocol.ReceiveDataEnum;
import com.zenvedex.netprotocol.ReceiveDataVerify;
import com.zenvedex.utils.ByteUtil;
import com.zenvedex.utils.CRCUtil;
import com.zenvedex.utils.DataEscapeUtil;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static com.ixreno.ble.constants.BleUUIDS.CHARACTERS;
import static com.ixreno.ble.constants.BleUUIDS.CLIENT_CHARACTERISTIC_CONFIG;
import static com.ixreno.ble.constants.BleUUIDS.PRIMARY_SERVICE;
import static org.robolectric.Shadows.shadowOf;

/**
 * The panel's side of one GATT link. Frames written to CHARACTERS[0] are reassembled and answered
 * on the main looper through CHARACTERS[1], one whole frame per notification, echoing the request's
 * sequence. Each request command has an {@link Answer}; a command without one goes unanswered.
 * Registers are keyed by device type and address; a query answers the registers of its range.
 */
public class PanelStandIn {
    public static final int SYSTEM = 0xFFFF;
    public static final int LOGIN_ADDRESS = 0x1000;
    public static final int STATUS_REFUSED = 1;

    /** Gives the reply body (status and content) to a request body, or null for no reply. */
    public interface Answer {
        byte[] reply(byte[] body);
    }

    /** Gives the status of a control or config write before it is stored; non-zero refuses it. */
    public interface WriteCheck {
        int status(int type, int address, byte[] data);
    }

    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Object advertising = new Object();
    private final Map<Integer, byte[]> registers = new HashMap<>();
    private final Map<Integer, Answer> answers = new HashMap<>();
    private final ByteArrayOutputStream inbox = new ByteArrayOutputStream();
    private byte[] key = {0x3C, (byte) 0xFE, 0x15, (byte) 0xFD};
    private short protocolVersion = 0x04FA;
    private int sendInterval = 20;
    private boolean emptyLoginAllowed = true;
    private String verificationCode = "123456";
    private WriteCheck writeCheck = (type, address, data) -> 0;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    public PanelStandIn(String name, String mac) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        answers.put(0x10, body -> concat(status(0), key));
        answers.put(0x30, body -> write(body, false));
        answers.put(0x40, body -> write(body, true));
        answers.put(0x50, this::query);
        answers.put(0xB0, body -> status(0));
    }

    /**
     * Advertises every 100 ms until {@link #stopAdvertising}: each scan running then that has not
     * yet seen this panel gets its result, after the scan has started, as a radio delivers it.
     */
    public void advertise(int rssi) {
        byte[] name = device.getName().getBytes(StandardCharsets.US_ASCII);
        byte[] record = concat(new byte[]{2, 1, 6, (byte) (name.length + 1), 9}, name);
        main.removeCallbacksAndMessages(advertising);
        Set<ScanCallback> served = new HashSet<>();
        Runnable advertisement = new Runnable() {
            @Override
            public void run() {
                Set<ScanCallback> scans = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
                served.retainAll(scans);
                for (ScanCallback scan : scans) {
                    if (served.add(scan)) {
                        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device,
                                ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos()));
                    }
                }
                main.postAtTime(this, advertising, SystemClock.uptimeMillis() + 100);
            }
        };
        main.postAtTime(advertisement, advertising, SystemClock.uptimeMillis() + 100);
    }

    public void stopAdvertising() {
        main.removeCallbacksAndMessages(advertising);
    }

    public void on(int command, Answer answer) {
        answers.put(command, answer);
    }

    public void ignore(int command) {
        answers.remove(command);
    }

    public Answer answer(int command) {
        return answers.get(command);
    }

    /** The panel drops the link from its side, as when it goes out of range. */
    public void dropLink() {
        if (gatt != null && shadowOf(gatt).isConnected()) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    public void setRegister(int type, int address, byte... value) {
        registers.put(type << 16 | address, value);
    }

    public void setRegister(int type, int address, int size, long value) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (value >> (8 * (size - 1 - i)));
        }
        setRegister(type, address, b);
    }

    public byte[] getRegister(int type, int address) {
        return registers.get(type << 16 | address);
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public void setProtocolVersion(int version) {
        protocolVersion = (short) version;
    }

    public void setSendInterval(int interval) {
        sendInterval = interval;
    }

    public void setEmptyLoginAllowed(boolean allowed) {
        emptyLoginAllowed = allowed;
    }

    public void setVerificationCode(String code) {
        verificationCode = code;
    }

    public void setWriteCheck(WriteCheck check) {
        writeCheck = check;
    }

    /** Sends one frame to the app now, if the link is up (also for frames the panel starts). */
    public void notifyFrame(int command, byte[] sequence, byte[] body) {
        if (gatt == null || !shadowOf(gatt).isConnected()) {
            return;
        }
        byte[] frame = frame(command, sequence, protocolVersion, body);
        notify.setValue(frame);
        app.onCharacteristicChanged(gatt, notify, frame);
    }

    public static byte[] frame(int command, byte[] sequence, short version, byte[] body) {
        ByteBuffer inner = ByteBuffer.allocate(20 + body.length);
        inner.putShort((short) 18).put(sequence).putShort(version).putInt(0)
                .putInt((int) (System.currentTimeMillis() / 1000)).putShort((short) command).put(body);
        inner.putShort(CRCUtil.crc16MODBUS(Arrays.copyOf(inner.array(), 18 + body.length)));
        byte[] escaped = DataEscapeUtil.escape(inner.array(), 0, inner.capacity());
        byte[] length = ByteUtil.short2bytes((short) escaped.length);
        return concat(new byte[]{(byte) 0xFE}, DataEscapeUtil.escape(length, 0, 2), escaped, new byte[]{(byte) 0xFE});
    }

    public static byte[] status(int status) {
        return new byte[]{(byte) (status >> 8), (byte) status};
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    private void accept(BluetoothGatt g) {
        BluetoothGattService service = new BluetoothGattService(PRIMARY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        int[] properties = {write, BluetoothGattCharacteristic.PROPERTY_NOTIFY, read, read, write};
        for (int i = 0; i < properties.length; i++) {
            service.addCharacteristic(new BluetoothGattCharacteristic(CHARACTERS[i], properties[i],
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        notify = service.getCharacteristic(CHARACTERS[1]);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        ShadowBluetoothGatt shadow = shadowOf(g);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        gatt = g;
        app = shadow.getGattCallback();
        inbox.reset();
        shadow.setGattCallback(new Relay(app));
        main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private void written(BluetoothGattCharacteristic c, byte[] value) {
        if (CHARACTERS[0].equals(c.getUuid())) {
            main.post(() -> receive(value));
        } else if (CHARACTERS[4].equals(c.getUuid()) && value[0] == 0x27) {
            c.getService().getCharacteristic(CHARACTERS[3])
                    .setValue(new byte[]{(byte) sendInterval, (byte) (sendInterval >> 8)});
        }
    }

    private void receive(byte[] chunk) {
        ReceiveDataEnum state = ReceiveDataVerify.verifyReceiveData(chunk, inbox.size());
        if (state != ReceiveDataEnum.DATA_RECEIVE_CONTINUE && state != ReceiveDataEnum.DATA_RECEIVE_FINISHED) {
            inbox.reset();
        }
        if (state == ReceiveDataEnum.DATA_RECEIVE_FIRST_NOFESTART || state == ReceiveDataEnum.DATA_RECEIVE_EMPTY) {
            return;
        }
        inbox.write(chunk, 0, chunk.length);
        if (state != ReceiveDataEnum.DATA_RECEIVE_FINISHED) {
            return;
        }
        byte[] frame = inbox.toByteArray();
        inbox.reset();
        if (ReceiveDataVerify.verifyData(frame) != DataVerifyEnum.DATA_VERIFY_SUCCESS) {
            return;
        }
        ProtocolPackage request = new ProtocolPackage();
        request.initParseData(frame);
        int command = request.getCommendType().getCommand();
        Answer answer = answers.get(command);
        byte[] reply = answer == null ? null : answer.reply(request.getBodyDataBytes());
        if (reply != null) {
            notifyFrame(command + 1, ByteUtil.hexStringToBytes(request.getSequenceString()), reply);
        }
    }

    /** Control (0x40) or config (0x30), decoded with the key: the login, or a write of one register. */
    private byte[] write(byte[] encoded, boolean control) {
        byte[] b = new byte[encoded.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) ((((~encoded[i] ^ key[3]) - key[1] + key[2]) & 0xFF) ^ key[0]);
        }
        if (b.length < 7 || b[0] != 5) {
            return status(STATUS_REFUSED);
        }
        int type = u16(b, 1);
        int address = u16(b, 4);
        byte[] data = Arrays.copyOfRange(b, 7, 7 + (b[6] & 0xFF));
        if (control && type == SYSTEM && address == LOGIN_ADDRESS) {
            String user = text(data, 0);
            String code = text(data, 21);
            boolean empty = user.isEmpty() && code.isEmpty();
            return status(empty ? (emptyLoginAllowed ? 0 : STATUS_REFUSED)
                    : ("user".equals(user) && code.equals(verificationCode) ? 0 : STATUS_REFUSED));
        }
        int refused = writeCheck.status(type, address, data);
        if (refused == 0) {
            setRegister(type, address, data);
        }
        return status(refused);
    }

    /** Content: type, id, start address and register count (7 bytes), then the registers in order. */
    private byte[] query(byte[] b) {
        int type = u16(b, 1);
        int start = u16(b, 4);
        int count = u16(b, 9) - start + 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(status(0), 0, 2);
        out.write(new byte[]{b[1], b[2], b[3], b[4], b[5], (byte) (count >> 8), (byte) count}, 0, 7);
        for (int a = start; a < start + count; a++) {
            byte[] r = getRegister(type, a);
            if (r != null) {
                out.write(r, 0, r.length);
            }
        }
        return out.toByteArray();
    }

    private static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF);
    }

    private static String text(byte[] data, int at) {
        return new String(data, at, 20, StandardCharsets.US_ASCII).replace("\u0000", "");
    }

    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Relay(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            written(c, c.getValue().clone());
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }
}
