// Stands in for the panel's firmware side: its device tree (vision, master module, inverter) and the BLE firmware update.
package com.zenvedex.stubs;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static com.zenvedex.stubs.PanelStandIn.SYSTEM;
import static com.zenvedex.stubs.PanelStandIn.status;

/**
 * Sets a PanelStandIn up through its API. The tree (register FFFF/0200) holds the system and three
 * devices, id 1 each; the device status (011B) reports the inverter (COMBI 1) and master module
 * (XCM16) connected. Start (0x70, status 02) opens an update of N packets for the device a forced
 * start names, else the one whose name begins the firmware identity (as the server's file ids do,
 * e.g. "vision206"). Data (0x72) is taken in order from sn 0, a repeated packet acknowledged again.
 * End (0x70, status 01) after all N packets starts the device's update: the update status
 * registers (0101-0103) show status 2, the device and a progress rising by 10 a second to 100.
 * Any other End (the app's failed-end) closes what is open.
 */
public class PanelFirmware {
    public static final int VISION = 0x1B, MASTER = 0x36, INVERTER = 0x03;
    private static final String[] NAMES = {"system", "vision", "master", "inverter"};
    private static final int[] TYPES = {SYSTEM, VISION, MASTER, INVERTER};

    private final PanelStandIn panel;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String[] versions = {"3.10 b21001", "2.05 b21107", "2.01 b21015", "1.02 b20930"};
    private final List<byte[]> starts = new ArrayList<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int packets = -1;
    private int next;
    private int device;
    private int progress;

    public PanelFirmware(PanelStandIn panel) {
        this.panel = panel;
        tree();
        panel.setRegister(SYSTEM, 0x011B, 2, 1 << 8 | 1 << 12);
        updateStatus(0, 0, 0);
        panel.on(0x70, this::startOrEnd);
        panel.on(0x72, this::data);
    }

    /** Bodies of the start commands received, in order. */
    public List<byte[]> getStarts() {
        return starts;
    }

    /** The data of the last update opened, as received. */
    public byte[] getReceived() {
        return received.toByteArray();
    }

    private void tree() {
        ByteBuffer records = ByteBuffer.allocate(64 * TYPES.length);
        for (int i = 0; i < TYPES.length; i++) {
            byte[] record = new byte[64];
            byte[] sn = ("SN-" + NAMES[i].toUpperCase() + "-0001").getBytes(StandardCharsets.US_ASCII);
            byte[] version = versions[i].getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(sn, 0, record, 0, sn.length);
            record[30] = (byte) (TYPES[i] >> 8);
            record[31] = (byte) TYPES[i];
            record[32] = (byte) (i == 0 ? 0 : 1);
            System.arraycopy(version, 0, record, 33, version.length);
            records.put(record);
        }
        panel.setRegister(SYSTEM, 0x0200, records.array());
    }

    private byte[] startOrEnd(byte[] body) {
        int count = ByteBuffer.wrap(body, 2, 4).getInt();
        String identity = new String(body, 6, 32, StandardCharsets.US_ASCII).trim();
        if (body[0] == 2) {
            starts.add(body);
            main.removeCallbacksAndMessages(this);
            device = body[1] == 3 ? (body[38] & 0xFF) << 8 | (body[39] & 0xFF) : -1;
            for (int i = 1; device < 0 && i < NAMES.length; i++) {
                if (identity.startsWith(NAMES[i])) {
                    device = TYPES[i];
                }
            }
            packets = device < 0 ? -1 : count;
            next = 0;
            received.reset();
            return status(device < 0 ? PanelStandIn.STATUS_REFUSED : 0);
        }
        if (packets > 0 && next == packets) {
            progress = 0;
            rise();
        }
        packets = -1;
        return status(0);
    }

    private void rise() {
        updateStatus(2, device, progress);
        if (progress < 100) {
            progress += 10;
            main.postAtTime(this::rise, this, SystemClock.uptimeMillis() + 1000);
        }
    }

    private byte[] data(byte[] body) {
        int sn = ByteBuffer.wrap(body).getInt();
        if (packets < 0 || sn > next) {
            return status(PanelStandIn.STATUS_REFUSED);
        }
        if (sn == next) {
            received.write(body, 4, body.length - 4);
            next++;
        }
        return status(0);
    }

    private void updateStatus(int status, int type, int percent) {
        panel.setRegister(SYSTEM, 0x0101, 2, status);
        panel.setRegister(SYSTEM, 0x0102, 4, (long) type << 8 | (type == 0 ? 0 : 1));
        panel.setRegister(SYSTEM, 0x0103, 2, percent);
    }
}
