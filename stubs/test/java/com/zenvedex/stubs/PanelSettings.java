// Stands in for the panel's settings side: system config, clock, inverter (COMBI), tanks, alarms and event history.
package com.zenvedex.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.zenvedex.stubs.PanelStandIn.SYSTEM;

/**
 * Fills a {@link PanelStandIn}'s registers for the settings screens. The system config is one
 * register per field at 000A..002C, so a config write to an address changes what the config query
 * returns there; a write to 001E restores the factory values. The event history answers page
 * queries (0xD2) from a list kept oldest first.
 */
public class PanelSettings {
    public static final int CONFIG_START = 0x000A;
    public static final int RESTORE_FACTORY = 0x001E;
    /** Field sizes of the config registers 000A..002C: 70 bytes, a 77-byte reply content. */
    private static final int[] CONFIG_SIZES = {4, 1, 2, 2, 2, 1, 2, 2, 1, 1, 1, 1, 2, 3, 2, 3, 1, 2, 2, 1,
            1, 1, 2, 1, 1, 1, 1, 18, 1, 1, 1, 1, 1, 1, 2};
    private static final long[][] FACTORY = {{0x000B, 0}, {0x000C, 100}, {0x000D, 110}, {0x000F, 16},
            {0x0015, 20}, {0x0016, 144}, {0x0018, 136}, {0x0020, 300}, {0x0021, 12}, {0x0023, 1},
            {0x0028, 0}, {0x0029, 0}, {0x002B, 0}, {0x002C, 300}};

    private final PanelStandIn panel;
    private final List<byte[]> events = new ArrayList<>();
    private final Set<Integer> refused = new HashSet<>();

    public PanelSettings(PanelStandIn panel) {
        this.panel = panel;
        for (int i = 0; i < CONFIG_SIZES.length; i++) {
            panel.setRegister(SYSTEM, CONFIG_START + i, new byte[CONFIG_SIZES[i]]);
        }
        panel.setRegister(SYSTEM, 0x0025, "RV-Panel\0\0\0\0\0\0\0\0\0\0".getBytes(StandardCharsets.US_ASCII));
        restoreFactory();
        panel.setRegister(SYSTEM, 0x0002, 4, 1700000000L);
        panel.setRegister(SYSTEM, 0x010C, 4, 0);
        panel.setRegister(SYSTEM, 0x010A);
        panel.setRegister(SYSTEM, 0x010B);
        water(60, 20);
        inverter(2, 2301, 52, 40, 1200, 455);
        panel.setRegister(PanelHome.COMBI, 0x103B, "INV3K 45A ".getBytes(StandardCharsets.US_ASCII));
        panel.setWriteCheck((type, address, data) -> {
            if (refused.contains(address)) {
                return PanelStandIn.STATUS_REFUSED;
            }
            if (type == SYSTEM && address == RESTORE_FACTORY && data.length == 1 && data[0] == 1) {
                restoreFactory();
            }
            return 0;
        });
        panel.on(0xD2, this::page);
    }

    /** Sets one config field (address 000A..002C) to a big-endian value of the field's size. */
    public void config(int address, long value) {
        panel.setRegister(SYSTEM, address, CONFIG_SIZES[address - CONFIG_START], value);
    }

    public long config(int address) {
        long v = 0;
        for (byte b : panel.getRegister(SYSTEM, address)) {
            v = v << 8 | (b & 0xFF);
        }
        return v;
    }

    /** From now on the panel answers writes to this address with a failure status. */
    public void refuse(int address) {
        refused.add(address);
    }

    public void restoreFactory() {
        for (long[] field : FACTORY) {
            config((int) field[0], field[1]);
        }
    }

    /** Fresh and grey tank levels in percent (registers 0036 013C..013E). */
    public void water(int fresh, int grey) {
        panel.setRegister(PanelHome.XCM16, PanelHome.FRESH, (byte) fresh);
        panel.setRegister(PanelHome.XCM16, PanelHome.GREY, (byte) grey);
        panel.setRegister(PanelHome.XCM16, PanelHome.FRESH + 2, (byte) 0);
    }

    /**
     * Inverter-1 work status (system status two, FFFF 010E..011C, 52-byte content) and the COMBI
     * status (0003 1064..107A, 49-byte content): output 0.1 V, load %, output 0.1 A, load W and
     * charge 0.1 A.
     */
    public void inverter(int workStatus, int outVoltage, int loadPercent, int outCurrent, int loadPower, int charge) {
        PanelHome.clearStatusTwo(panel);
        panel.setRegister(SYSTEM, 0x0112, (byte) workStatus);
        for (int a = 0x1064; a <= PanelHome.LOAD_POWER; a++) {
            PanelHome.combi(panel, a, 0);
        }
        PanelHome.combi(panel, 0x1069, outVoltage);
        PanelHome.combi(panel, 0x106B, outCurrent);
        PanelHome.combi(panel, 0x106D, loadPercent);
        PanelHome.combi(panel, 0x106E, charge);
        PanelHome.combi(panel, PanelHome.LOAD_POWER, loadPower);
    }

    /** Sets the current level-one alarms (FFFF 010A): {device type, id, event high, event low, time s} each. */
    public void alarms(long[]... alarms) {
        ByteBuffer b = ByteBuffer.allocate(12 * alarms.length);
        for (long[] a : alarms) {
            b.put((byte) 0).putShort((short) a[0]).put((byte) a[1]).putShort((short) a[2]).putShort((short) a[3])
                    .putInt((int) a[4]);
        }
        panel.setRegister(SYSTEM, 0x010A, b.array());
    }

    /** Records an event after the others; the event total (FFFF 010C) follows. */
    public void event(int deviceType, int high, int low, long seconds) {
        events.add(ByteBuffer.allocate(14).putInt((int) seconds).put((byte) 0).putShort((short) deviceType)
                .put((byte) 0).putShort((short) high).putShort((short) low).array());
        panel.setRegister(SYSTEM, 0x010C, 4, events.size());
    }

    /** Page query [type, start(4), count(2)]: count(2) then the records from start on, oldest first. */
    private byte[] page(byte[] body) {
        int start = ByteBuffer.wrap(body, 1, 4).getInt();
        int count = Math.max(0, Math.min(ByteBuffer.wrap(body, 5, 2).getShort(), events.size() - start));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        out.write(count >> 8);
        out.write(count);
        for (int i = start; i < start + count; i++) {
            out.write(events.get(i), 0, 14);
        }
        return out.toByteArray();
    }
}
