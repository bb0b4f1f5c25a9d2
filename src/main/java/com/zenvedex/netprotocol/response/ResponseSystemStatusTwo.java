/*
 * Decodes a 52-byte status reply into mostly int fields, plus thirteen connection flags derived
 * from one bitmask. parseContentData fills everything at fixed offsets 7 to 51 when
 * getResponseStatus() is 0 and the length is exactly 52; otherwise fields keep their earlier
 * values, which on a new object are 0 and false. Four setters let callers overwrite the power
 * switch, night mode, inverter status and water pump values after parsing, and a later successful
 * parse replaces them again.
 */
package com.zenvedex.netprotocol.response;

import com.zenvedex.utils.ByteUtil;

public class ResponseSystemStatusTwo extends ResponseParseBase {
    public int getPowerswitch() {
        return powerswitch;
    }

    public int getNightmodel() {
        return nightmodel;
    }

    public int getTweetstatus() {
        return tweetstatus;
    }

    public int getInverterstatus() {
        return inverterstatus;
    }

    public int getInverter1workstatus() {
        return inverter1workstatus;
    }

    public int getInverter2workstatus() {
        return inverter2workstatus;
    }

    public int getServicebattery1status() {
        return servicebattery1status;
    }

    public int getServicebattery2status() {
        return servicebattery2status;
    }

    public int getServicebattery1timetogo() {
        return servicebattery1timetogo;
    }

    public int getServicebattery2timetogo() {
        return servicebattery2timetogo;
    }

    public int getServicebattery1voltage() {
        return servicebattery1voltage;
    }

    public int getServicebattery2voltage() {
        return servicebattery2voltage;
    }

    public int getServicebattery1current() {
        return servicebattery1current;
    }

    public int getServicebattery2current() {
        return servicebattery2current;
    }

    public int getServicebattery1temperature() {
        return servicebattery1temperature;
    }

    public int getServicebattery2temperature() {
        return servicebattery2temperature;
    }

    public int getServicebattery1cycle() {
        return servicebattery1cycle;
    }

    public int getServicebattery2cycle() {
        return servicebattery2cycle;
    }

    public int getPv1generatedpower() {
        return pv1generatedpower;
    }

    public int getPv2generatedpower() {
        return pv2generatedpower;
    }

    public int getWaterpumpstatus() {
        return waterpumpstatus;
    }

    public int getDeviceconnectstatus() {
        return deviceconnectstatus;
    }

    /**
     * The connection flags hold no data of their own. Each is derived from deviceconnectstatus
     * during parsing and stays false until a successful parse.
     */
    public boolean isBms1connectstatus() {
        return bms1connectstatus;
    }

    public boolean isBms2connectstatus() {
        return bms2connectstatus;
    }

    public boolean isBms3connectstatus() {
        return bms3connectstatus;
    }

    public boolean isBms4connectstatus() {
        return bms4connectstatus;
    }

    public boolean isBms5connectstatus() {
        return bms5connectstatus;
    }

    public boolean isBms6connectstatus() {
        return bms6connectstatus;
    }

    public boolean isBms7connectstatus() {
        return bms7connectstatus;
    }

    public boolean isBms8connectstatus() {
        return bms8connectstatus;
    }

    public boolean isCombi1connectstatus() {
        return combi1connectstatus;
    }

    public boolean isCombi2connectstatus() {
        return combi2connectstatus;
    }

    public boolean isDdx1connectstatus() {
        return ddx1connectstatus;
    }

    public boolean isDdx2connectstatus() {
        return ddx2connectstatus;
    }

    public boolean isXcm16connectstatus() {
        return xcm16connectstatus;
    }

    public int getBatteryoneprotectunlock() {
        return batteryoneprotectunlock;
    }

    public int getBatterytwoprotectunlock() {
        return batterytwoprotectunlock;
    }

    private int powerswitch;
    private int nightmodel;
    private int tweetstatus;
    private int inverterstatus;
    private int inverter1workstatus;
    private int inverter2workstatus;
    private int servicebattery1status;
    private int servicebattery2status;
    private int servicebattery1timetogo;
    private int servicebattery2timetogo;
    private int servicebattery1voltage;
    private int servicebattery2voltage;
    private int servicebattery1current;
    private int servicebattery2current;
    private int servicebattery1temperature;
    private int servicebattery2temperature;
    private int servicebattery1cycle;
    private int servicebattery2cycle;
    private int pv1generatedpower;
    private int pv2generatedpower;
    private int waterpumpstatus;
    /**
     * Raw bitmask from offsets 48 and 49. The boolean fields below each mirror one of its bits, 0
     * to 12 in declaration order.
     */
    private int deviceconnectstatus;
    private boolean bms1connectstatus;
    private boolean bms2connectstatus;
    private boolean bms3connectstatus;
    private boolean bms4connectstatus;
    private boolean bms5connectstatus;
    private boolean bms6connectstatus;
    private boolean bms7connectstatus;
    private boolean bms8connectstatus;
    private boolean combi1connectstatus;
    private boolean combi2connectstatus;
    private boolean ddx1connectstatus;
    private boolean ddx2connectstatus;
    private boolean xcm16connectstatus;
    private int batteryoneprotectunlock;
    private int batterytwoprotectunlock;

    /**
     * Only assigns the field locally; the next successful parse overwrites it.
     */
    public void setPowerswitch(int powerswitch) {
        this.powerswitch = powerswitch;
    }

    public void setNightmodel(int nightmodel) {
        this.nightmodel = nightmodel;
    }

    public void setInverterstatus(int inverterstatus) {
        this.inverterstatus = inverterstatus;
    }

    public void setWaterpumpstatus(int waterpumpstatus) {
        this.waterpumpstatus = waterpumpstatus;
    }

    @Override
    protected void parseContentData(byte[] data) {
        if (this.getResponseStatus() == 0) {
            // 52 bytes matches the layout exactly; the two bytes at 50 and 51 are the last ones
            // read.
            if (data == null || data.length != 52) {
                return;
            }
            // Offsets 7 to 14 are eight single-byte states widened from signed Java bytes, so raw
            // values above 0x7F read as negative.
            this.powerswitch = data[7] ;
            this.nightmodel = data[8] ;
            this.tweetstatus = data[9] ;
            this.inverterstatus = data[10] ;
            this.inverter1workstatus = data[11] ;
            this.inverter2workstatus = data[12] ;
            this.servicebattery1status = data[13] ;
            this.servicebattery2status = data[14] ;
            // Remaining-time values are four bytes each: battery 1 at 15 to 18 and battery 2 at 19
            // to 22.
            byte[] servicebattery1timetogo = new byte[4];
            System.arraycopy(data, 15, servicebattery1timetogo, 0, 4);
            this.servicebattery1timetogo = ByteUtil.byte2Int(servicebattery1timetogo);
            byte[] servicebattery2timetogo = new byte[4];
            System.arraycopy(data, 19, servicebattery2timetogo, 0, 4);
            this.servicebattery2timetogo = ByteUtil.byte2Int(servicebattery2timetogo);
            // Voltages, currents, temperatures and cycle counts follow as two-byte fields, battery
            // 1 then battery 2 for each, from offset 23 to 38. byte2short keeps each within the
            // signed short range, so any of them can come out negative.
            byte[] servicebattery1voltage = new byte[2];
            System.arraycopy(data, 23, servicebattery1voltage, 0, 2);
            this.servicebattery1voltage = ByteUtil.byte2short(servicebattery1voltage);
            byte[] servicebattery2voltage = new byte[2];
            System.arraycopy(data, 25, servicebattery2voltage, 0, 2);
            this.servicebattery2voltage = ByteUtil.byte2short(servicebattery2voltage);
            byte[] servicebattery1current = new byte[2];
            System.arraycopy(data, 27, servicebattery1current, 0, 2);
            this.servicebattery1current = ByteUtil.byte2short(servicebattery1current);
            byte[] servicebattery2current = new byte[2];
            System.arraycopy(data, 29, servicebattery2current, 0, 2);
            this.servicebattery2current = ByteUtil.byte2short(servicebattery2current);
            byte[] servicebattery1temperature = new byte[2];
            System.arraycopy(data, 31, servicebattery1temperature, 0, 2);
            this.servicebattery1temperature = ByteUtil.byte2short(servicebattery1temperature);
            byte[] servicebattery2temperature = new byte[2];
            System.arraycopy(data, 33, servicebattery2temperature, 0, 2);
            this.servicebattery2temperature = ByteUtil.byte2short(servicebattery2temperature);
            byte[] servicebattery1cycle = new byte[2];
            System.arraycopy(data, 35, servicebattery1cycle, 0, 2);
            this.servicebattery1cycle = ByteUtil.byte2short(servicebattery1cycle);
            byte[] servicebattery2cycle = new byte[2];
            System.arraycopy(data, 37, servicebattery2cycle, 0, 2);
            this.servicebattery2cycle = ByteUtil.byte2short(servicebattery2cycle) ;
            // The two generated-power values are four bytes each, at 39 to 42 and 43 to 46.
            byte[] pv1generatedpower = new byte[4];
            System.arraycopy(data, 39, pv1generatedpower, 0, 4);
            this.pv1generatedpower = ByteUtil.byte2Int(pv1generatedpower);
            byte[] pv2generatedpower = new byte[4];
            System.arraycopy(data, 43, pv2generatedpower, 0, 4);
            this.pv2generatedpower = ByteUtil.byte2Int(pv2generatedpower);
            // A single byte at offset 47, the only one-byte field between the power values and the
            // bitmask.
            this.waterpumpstatus = data[47] ;
            // Only two bytes, 48 and 49, are copied, into positions 2 and 3 of a zeroed four-byte
            // buffer. Positions 0 and 1 stay zero when byte2Int decodes it.
            byte[] deviceconnectstatus = new byte[4];
            System.arraycopy(data, 48, deviceconnectstatus, 2, 2);
            this.deviceconnectstatus = ByteUtil.byte2Int(deviceconnectstatus);
            // Each flag tests one bit. (int) Math.pow(2, n) equals 1 << n for these small n, and
            // masking then comparing with it is true only when that bit is set. For a mask of
            // 0x0105 (261), bits 0, 2 and 8 are set, so bms1, bms3 and combi1 are true and the
            // rest are false.
            this.bms1connectstatus =(this.deviceconnectstatus & (int) Math.pow(2, 0)) == ((int) Math.pow(2, 0));
            this.bms2connectstatus =(this.deviceconnectstatus & (int) Math.pow(2, 1)) == ((int) Math.pow(2, 1));
            this.bms3connectstatus = (this.deviceconnectstatus & (int) Math.pow(2, 2)) ==  ( (int) Math.pow(2, 2));
            this.bms4connectstatus = (this.deviceconnectstatus & (int) Math.pow(2, 3)) == ((int) Math.pow(2, 3));
            this.bms5connectstatus = (this.deviceconnectstatus & (int) Math.pow(2, 4)) == ((int) Math.pow(2, 4));
            this.bms6connectstatus =  (this.deviceconnectstatus & (int) Math.pow(2, 5)) ==  ((int) Math.pow(2, 5));
            this.bms7connectstatus = (this.deviceconnectstatus & (int) Math.pow(2, 6)) ==((int) Math.pow(2, 6));
            this.bms8connectstatus =  (this.deviceconnectstatus & (int) Math.pow(2, 7)) ==  ((int) Math.pow(2, 7)) ;
            // Bits 8 to 12 continue the same pattern for the combi, ddx and xcm16 flags, after the
            // eight bms bits.
            this.combi1connectstatus = (this.deviceconnectstatus & (int) Math.pow(2, 8)) == ( (int) Math.pow(2, 8));
            this.combi2connectstatus =  (this.deviceconnectstatus & (int) Math.pow(2, 9)) == ( (int) Math.pow(2, 9)) ;
            this.ddx1connectstatus = (this.deviceconnectstatus & (int) Math.pow(2, 10)) == ((int) Math.pow(2, 10));
            this.ddx2connectstatus =  (this.deviceconnectstatus & (int) Math.pow(2, 11)) == ((int) Math.pow(2, 11));
            // Bits above 12 are not mapped to any flag, so they appear only in the raw
            // deviceconnectstatus value.
            this.xcm16connectstatus = (this.deviceconnectstatus & (int) Math.pow(2, 12)) == (int) Math.pow(2, 12);
            // The last two single bytes are widened signed, like the other one-byte fields.
            this.batteryoneprotectunlock = data[50] ;
            this.batterytwoprotectunlock = data[51] ;
        }
    }
}
