package com.ixreno.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.ixreno.ble.constants.BleUUIDS;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound service holding one GATT link per device address. A link takes one GATT operation at a
 * time, so reads, writes, descriptor writes and MTU requests of all links pass through one serial
 * queue; each completion callback starts the next operation. Gatt calls are never made while the
 * queue lock is held, because some stacks (and Robolectric) call back on the calling thread.
 */
public class BleService extends Service {
    private static final int OP_WRITE = 0;
    private static final int OP_READ = 1;
    private static final int OP_DESCRIPTOR = 2;
    private static final int OP_MTU = 3;
    /**
     * How long send waits for the queue to drain before reporting busy.
     */
    private static final long SEND_WAIT = 1000;

    private final IBinder binder = new LocalBinder(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Link> links = new ConcurrentHashMap<>();
    private final LinkedList<GattOp> ops = new LinkedList<>();
    private GattOp current;
    private BleCallBack callBack;
    private BluetoothAdapter adapter;
    private int connectTimeout = 10000;
    private boolean decode;

    public static class LocalBinder extends Binder {
        private final BleService service;

        LocalBinder(BleService service) {
            this.service = service;
        }

        /**
         * Makes callBack the receiver of every connection and GATT event.
         */
        public BleService getService(BleCallBack callBack) {
            service.callBack = callBack;
            return service;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        for (String address : links.keySet()) {
            disconnect(address);
        }
        super.onDestroy();
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        return adapter != null;
    }

    public void setConnectTimeout(int millis) {
        connectTimeout = millis;
    }

    /**
     * Received data is passed on as it arrives; the flag is kept for the caller's encrypted mode.
     */
    public void setDecode(boolean decode) {
        this.decode = decode;
    }

    /**
     * Opens a new link, dropping any earlier one to the same address without events. Services are
     * discovered once connected; if no connection comes within the connect timeout, the callback's
     * onConnectTimeout is called and the link is left for the caller to disconnect.
     */
    public boolean connect(String address, boolean autoConnect) {
        if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        Link old = links.get(device.getAddress());
        if (old != null) {
            forget(old);
        }
        Link link = new Link(device.getAddress());
        links.put(link.address, link);
        handler.postDelayed(link, connectTimeout);
        BluetoothGatt gatt;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(this, autoConnect, link, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(this, autoConnect, link);
        }
        if (gatt == null) {
            forget(link);
            return false;
        }
        link.gatt = gatt;
        return true;
    }

    /**
     * Disconnects, closes and forgets the link. onDisconnected follows if it was connected.
     */
    public void disconnect(String address) {
        Link link = address == null ? null : links.remove(address);
        if (link == null) {
            return;
        }
        boolean wasConnected = link.state == BluetoothProfile.STATE_CONNECTED;
        if (link.gatt != null) {
            link.gatt.disconnect();
        }
        forget(link);
        if (wasConnected) {
            callBack.onDisconnected(link.address);
        }
    }

    public int getConnectionState(String address) {
        Link link = address == null ? null : links.get(address);
        return link == null ? BluetoothProfile.STATE_DISCONNECTED : link.state;
    }

    public BluetoothGatt getBluetoothGatt(String address) {
        Link link = address == null ? null : links.get(address);
        return link == null ? null : link.gatt;
    }

    /**
     * Turns notification (or indication, if the characteristic only indicates) on or off and
     * queues the write of its 0x2902 descriptor; the result arrives in onDescriptorWrite.
     */
    public boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        if (gatt == null || characteristic == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUUIDS.CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return false;
        }
        byte[] value;
        if (!enable) {
            value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        } else {
            value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        }
        return enqueue(new GattOp(OP_DESCRIPTOR, gatt, characteristic, descriptor, value, 0));
    }

    public boolean read(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (gatt == null || characteristic == null) {
            return false;
        }
        return enqueue(new GattOp(OP_READ, gatt, characteristic, null, null, 0));
    }

    /**
     * Writes data now, after waiting up to SEND_WAIT ms for queued operations to finish. False
     * when the queue stays busy or the stack refuses the write, so the caller can retry.
     */
    public boolean send(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data, boolean encrypt) {
        if (gatt == null || characteristic == null || data == null) {
            return false;
        }
        GattOp op = new GattOp(OP_WRITE, gatt, characteristic, null, data, 0);
        synchronized (ops) {
            long end = SystemClock.uptimeMillis() + SEND_WAIT;
            while (current != null || !ops.isEmpty()) {
                long left = end - SystemClock.uptimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    ops.wait(left);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            current = op;
        }
        return start(op);
    }

    /**
     * Queues a write behind the operations already waiting; true once queued.
     */
    public boolean queueSend(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data, boolean encrypt) {
        if (gatt == null || characteristic == null || data == null) {
            return false;
        }
        return enqueue(new GattOp(OP_WRITE, gatt, characteristic, null, data, 0));
    }

    public boolean requestMtu(String address, int mtu) {
        BluetoothGatt gatt = getBluetoothGatt(address);
        if (gatt == null) {
            return false;
        }
        return enqueue(new GattOp(OP_MTU, gatt, null, null, null, mtu));
    }

    /**
     * Runs op at once when the queue is idle (returning whether the stack took it), otherwise
     * queues it and returns true.
     */
    private boolean enqueue(GattOp op) {
        synchronized (ops) {
            if (current != null || !ops.isEmpty()) {
                ops.add(op);
                return true;
            }
            current = op;
        }
        return start(op);
    }

    private boolean start(GattOp op) {
        Link link = links.get(op.gatt.getDevice().getAddress());
        if (link == null || link.gatt != op.gatt) {
            // The link was dropped after the op was taken; its callbacks are ignored, so the op
            // would hold the queue for ever.
            finish(op);
            return false;
        }
        boolean issued;
        switch (op.type) {
            case OP_WRITE:
                op.characteristic.setValue(op.value);
                issued = op.gatt.writeCharacteristic(op.characteristic);
                break;
            case OP_READ:
                issued = op.gatt.readCharacteristic(op.characteristic);
                break;
            case OP_DESCRIPTOR:
                op.descriptor.setValue(op.value);
                issued = op.gatt.writeDescriptor(op.descriptor);
                break;
            default:
                issued = op.gatt.requestMtu(op.mtu);
                break;
        }
        if (!issued) {
            finish(op);
        }
        return issued;
    }

    /**
     * Called from completion callbacks; ignores those that do not belong to the running op.
     */
    private void done(BluetoothGatt gatt, int type) {
        GattOp op;
        synchronized (ops) {
            op = current;
        }
        if (op != null && op.gatt == gatt && op.type == type) {
            finish(op);
        }
    }

    private void finish(GattOp op) {
        synchronized (ops) {
            if (current != op) {
                return;
            }
            current = null;
        }
        next();
    }

    private void next() {
        GattOp op;
        synchronized (ops) {
            if (current != null) {
                return;
            }
            op = ops.poll();
            if (op == null) {
                ops.notifyAll();
                return;
            }
            current = op;
        }
        start(op);
    }

    private void dropOps(BluetoothGatt gatt) {
        synchronized (ops) {
            Iterator<GattOp> it = ops.iterator();
            while (it.hasNext()) {
                if (it.next().gatt == gatt) {
                    it.remove();
                }
            }
            if (current != null && current.gatt == gatt) {
                current = null;
            }
        }
        next();
    }

    private void forget(Link link) {
        links.remove(link.address, link);
        handler.removeCallbacks(link);
        link.state = BluetoothProfile.STATE_DISCONNECTED;
        if (link.gatt != null) {
            dropOps(link.gatt);
            link.gatt.close();
        }
    }

    private static class GattOp {
        final int type;
        final BluetoothGatt gatt;
        final BluetoothGattCharacteristic characteristic;
        final BluetoothGattDescriptor descriptor;
        final byte[] value;
        final int mtu;

        GattOp(int type, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
               BluetoothGattDescriptor descriptor, byte[] value, int mtu) {
            this.type = type;
            this.gatt = gatt;
            this.characteristic = characteristic;
            this.descriptor = descriptor;
            this.value = value;
            this.mtu = mtu;
        }
    }

    /**
     * One connection attempt to an address: its gatt callback, and as a Runnable its connect
     * timeout. Events of a link that has been replaced or forgotten are ignored.
     */
    private class Link extends BluetoothGattCallback implements Runnable {
        final String address;
        volatile BluetoothGatt gatt;
        volatile int state = BluetoothProfile.STATE_CONNECTING;

        Link(String address) {
            this.address = address;
        }

        private boolean isCurrent(BluetoothGatt g) {
            if (links.get(address) != this) {
                return false;
            }
            gatt = g;
            return true;
        }

        @Override
        public void run() {
            if (links.get(address) == this && state != BluetoothProfile.STATE_CONNECTED) {
                callBack.onConnectTimeout(address);
            }
        }

        /**
         * Any change other than a successful connect ends the link: it is closed and reported as
         * a connection error, followed by onDisconnected when it had been connected. A disconnect
         * asked for through disconnect() never gets here, because the link is forgotten first.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (!isCurrent(g)) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                state = newState;
                handler.removeCallbacks(this);
                callBack.onConnected(address);
                if (!g.discoverServices()) {
                    callBack.onServicesUndiscovered(address, BluetoothGatt.GATT_FAILURE);
                }
            } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                boolean wasConnected = state == BluetoothProfile.STATE_CONNECTED;
                forget(this);
                callBack.onConnectionError(address, status, newState);
                if (wasConnected) {
                    callBack.onDisconnected(address);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (!isCurrent(g)) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callBack.onServicesDiscovered(address);
            } else {
                callBack.onServicesUndiscovered(address, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            if (isCurrent(g)) {
                callBack.onCharacteristicChanged(address, characteristic);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (!isCurrent(g)) {
                return;
            }
            try {
                callBack.onCharacteristicRead(address, characteristic, status);
            } finally {
                done(g, OP_READ);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (!isCurrent(g)) {
                return;
            }
            try {
                callBack.onCharacteristicWrite(address, characteristic, status);
            } finally {
                done(g, OP_WRITE);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (!isCurrent(g)) {
                return;
            }
            try {
                callBack.onDescriptorWrite(address, descriptor, status);
            } finally {
                done(g, OP_DESCRIPTOR);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            if (isCurrent(g)) {
                callBack.onReadRemoteRssi(address, rssi, status);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            if (!isCurrent(g)) {
                return;
            }
            try {
                callBack.onMtuChanged(address, mtu, status);
            } finally {
                done(g, OP_MTU);
            }
        }
    }
}
