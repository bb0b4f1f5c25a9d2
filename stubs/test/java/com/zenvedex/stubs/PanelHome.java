// Stands in for the panel's home-screen content: status registers, XCM16 and COMBI readings, alarms.
package com.zenvedex.stubs;

import static com.zenvedex.stubs.PanelStandIn.SYSTEM;

/**
 * Fills a {@link PanelStandIn} with the registers the home screen queries, their bytes in the order
 * of each reply's layout (one field per address, except that system status one and two group the
 * fields no control writes), so a control written to an address changes the field a later query
 * reads: master switch 010E, night 010F, buzzer 0110, inverter 0111, pump 011A on the system; the
 * lights' positions and the relays on the XCM16.
 */
public final class PanelHome {
    public static final int XCM16 = 0x0036;
    public static final int COMBI = 0x0003;
    public static final int TEMPERATURE_UNIT = 0x0023;
    public static final int POWER_SWITCH = 0x010E;
    public static final int NIGHT = 0x010F;
    public static final int BUZZER = 0x0110;
    public static final int INVERTER = 0x0111;
    public static final int PUMP = 0x011A;
    public static final int DEVICES = 0x011B;
    public static final int ALARM_ONE = 0x010A;
    public static final int ALARM_TWO = 0x010B;
    /** DEVICES bits: battery monitor 1, COMBI 1, XCM16. */
    public static final int BMS1 = 1, COMBI1 = 1 << 8, XCM16_ON = 1 << 12;
    /** XCM16 addresses: light positions, relays, tanks, temperatures, batteries, alarm. */
    public static final int AWNING = 0x0106, OUTDOOR = 0x0109, AMBIENT = 0x010A, MAIN = 0x010B;
    public static final int HEAT = 0x0111, FRIDGE = 0x0112, TV = 0x0113;
    public static final int FRESH = 0x013C, GREY = 0x013D, OUTSIDE = 0x013F, INSIDE = 0x0140;
    public static final int START_BATTERY = 0x0141, HOUSE_BATTERY = 0x0142, LOW_VOLTAGE = 0x0148;
    public static final int AMBIENT_CLOSE = 0x014F;
    public static final int LOAD_POWER = 0x107A;

    private PanelHome() {
    }

    /**
     * Celsius; master on, all else off; battery monitor, COMBI and XCM16 connected; 21 °C inside,
     * 12 °C outside; start battery 12.6 V, house 13.1 V; fresh tank 60 %, grey 30 %, no third tank sensor; load 850 W;
     * ambient light comes back at level 2; no alarms.
     */
    public static PanelStandIn fill(PanelStandIn panel) {
        panel.setRegister(SYSTEM, TEMPERATURE_UNIT, (byte) 1);
        int[] one = {2, 2, 4, 2, 1, 1, 1, 1, 1, 4};
        for (int i = 0; i < one.length; i++) {
            panel.setRegister(SYSTEM, 0x0100 + i, one[i], 0);
        }
        panel.setRegister(SYSTEM, ALARM_ONE, new byte[0]);
        panel.setRegister(SYSTEM, ALARM_TWO, new byte[0]);
        clearStatusTwo(panel);
        panel.setRegister(SYSTEM, POWER_SWITCH, (byte) 1);
        panel.setRegister(SYSTEM, DEVICES, 2, BMS1 | COMBI1 | XCM16_ON);
        for (int a = 0x0100; a <= 0x0150; a++) {
            panel.setRegister(XCM16, a, a == START_BATTERY || a == HOUSE_BATTERY ? 2 : 1, 0);
        }
        panel.setRegister(XCM16, FRESH, (byte) 60);
        panel.setRegister(XCM16, GREY, (byte) 30);
        panel.setRegister(XCM16, FRESH + 2, (byte) 127);
        panel.setRegister(XCM16, OUTSIDE, (byte) 52);
        panel.setRegister(XCM16, INSIDE, (byte) 61);
        panel.setRegister(XCM16, START_BATTERY, 2, 126);
        panel.setRegister(XCM16, HOUSE_BATTERY, 2, 131);
        panel.setRegister(XCM16, AMBIENT_CLOSE, (byte) 2);
        for (int a = 0x1064; a <= LOAD_POWER; a++) {
            combi(panel, a, 0);
        }
        combi(panel, LOAD_POWER, 850);
        return panel;
    }

    /**
     * System status two (FFFF 010E..011C, a 52-byte reply content), all zero: one byte each from the
     * master switch to the second battery monitor's status, the readings after them in 0116.
     */
    public static void clearStatusTwo(PanelStandIn panel) {
        for (int a = POWER_SWITCH; a < 0x0116; a++) {
            panel.setRegister(SYSTEM, a, (byte) 0);
        }
        panel.setRegister(SYSTEM, 0x0116, new byte[32]);
        panel.setRegister(SYSTEM, PUMP, (byte) 0);
        panel.setRegister(SYSTEM, DEVICES, 2, 0);
        panel.setRegister(SYSTEM, DEVICES + 1, 2, 0);
    }

    /** Sets one COMBI status field (0003 1064..107A, a 49-byte reply content) in its own size. */
    public static void combi(PanelStandIn panel, int address, long value) {
        int a = address;
        panel.setRegister(COMBI, a, a == 0x106D || a == 0x106F || (a >= 0x1075 && a <= 0x1078) ? 1 : a == 0x1079 ? 4 : 2, value);
    }

    /** Appends an alarm record (ALARM_ONE or ALARM_TWO): device type, id, event code, time. */
    public static void addAlarm(PanelStandIn panel, int query, int deviceType, int deviceId, int event, int time) {
        byte[] record = {0, (byte) (deviceType >> 8), (byte) deviceType, (byte) deviceId,
                (byte) (event >> 24), (byte) (event >> 16), (byte) (event >> 8), (byte) event,
                (byte) (time >> 24), (byte) (time >> 16), (byte) (time >> 8), (byte) time};
        panel.setRegister(SYSTEM, query, PanelStandIn.concat(panel.getRegister(SYSTEM, query), record));
    }
}
