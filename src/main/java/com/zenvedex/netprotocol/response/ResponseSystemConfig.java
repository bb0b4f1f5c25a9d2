/*
 * Turns a 77-byte system configuration reply into typed fields that callers read through the
 * getters. parseContentData overrides the ResponseParseBase hook and fills every field in one
 * pass, but only when getResponseStatus() returns 0 and the array is exactly 0x4d bytes long.
 * Otherwise nothing is assigned, and each field keeps its previous value: 0 on a new object, or
 * null for the name. Fields are read at fixed offsets from 7 up to 76, so bytes 0 to 6 are never
 * read here.
 */
package com.zenvedex.netprotocol.response;

import com.zenvedex.utils.ByteUtil;

import java.nio.charset.StandardCharsets;

public class ResponseSystemConfig extends ResponseParseBase {
    private int installdatetime;
    private int batterytype;
    private int batterycapacity;
    private int dcinputlowvoltageprotectionpoint;
    private int pvlowvoltageprotectionpoint;
    private int aeaonecurrentlimitingvalue;
    private int acinputlowvoltageprotectionpoint;
    private int acinputhighvoltageprotectionpoint;
    private int ratedacoutputvoltage;
    private int ratedacoutputfrequency;
    private int energysavingmodethreshold;
    private int maxchargingrate;
    private int constantvoltagechargingvoltage;
    /**
     * Filled from three bytes rather than four; see the parse step at offset 29.
     */
    private int constantvoltagechargingdatetime;
    private int floatingchargevoltage;
    private int constantcurrentchargingdatetime;
    private int temperaturecompensationcoefficient;
    private int eqvoltage;
    private int eqdatetime;
    private int inverterworkmode;
    private int resetfactory;
    private int visionlanguage;
    private int inverterratepower;
    private int batteryratevoltage;
    private int deviceconfig;
    private int temperatureunit;
    private int energysavingmodeenable;
    /**
     * Holds only the used part of an 18-byte slot, with trailing zero bytes removed.
     */
    private String blename;
    private int dodval;
    private int aeatwocurrentlimitingvalue;
    private int dateformattype;
    private int timeformattype;
    private int lightdegree;
    private int standbyrequire;
    private int standbytime;

    public int getInstalldatetime() {
        return installdatetime;
    }

    public int getBatterytype() {
        return batterytype;
    }

    public int getBatterycapacity() {
        return batterycapacity;
    }

    public int getDcinputlowvoltageprotectionpoint() {
        return dcinputlowvoltageprotectionpoint;
    }

    public int getPvlowvoltageprotectionpoint() {
        return pvlowvoltageprotectionpoint;
    }

    public int getAeaonecurrentlimitingvalue() {
        return aeaonecurrentlimitingvalue;
    }

    public int getAcinputlowvoltageprotectionpoint() {
        return acinputlowvoltageprotectionpoint;
    }

    public int getAcinputhighvoltageprotectionpoint() {
        return acinputhighvoltageprotectionpoint;
    }

    public int getRatedacoutputvoltage() {
        return ratedacoutputvoltage;
    }

    public int getRatedacoutputfrequency() {
        return ratedacoutputfrequency;
    }

    public int getEnergysavingmodethreshold() {
        return energysavingmodethreshold;
    }

    public int getMaxchargingrate() {
        return maxchargingrate;
    }

    public int getConstantvoltagechargingvoltage() {
        return constantvoltagechargingvoltage;
    }

    public int getConstantvoltagechargingdatetime() {
        return constantvoltagechargingdatetime;
    }

    public int getFloatingchargevoltage() {
        return floatingchargevoltage;
    }

    public int getConstantcurrentchargingdatetime() {
        return constantcurrentchargingdatetime;
    }

    public int getTemperaturecompensationcoefficient() {
        return temperaturecompensationcoefficient;
    }

    public int getEqvoltage() {
        return eqvoltage;
    }

    public int getEqdatetime() {
        return eqdatetime;
    }

    public int getInverterworkmode() {
        return inverterworkmode;
    }

    public int getResetfactory() {
        return resetfactory;
    }

    public int getVisionlanguage() {
        return visionlanguage;
    }

    public int getInverterratepower() {
        return inverterratepower;
    }

    public int getBatteryratevoltage() {
        return batteryratevoltage;
    }

    public int getDeviceconfig() {
        return deviceconfig;
    }

    public int getTemperatureunit() {
        return temperatureunit;
    }

    public int getEnergysavingmodeenable() {
        return energysavingmodeenable;
    }

    public String getBlename() {
        return blename;
    }

    public int getDodval() {
        return dodval;
    }

    public int getAeatwocurrentlimitingvalue() {
        return aeatwocurrentlimitingvalue;
    }

    public int getDateformattype() {
        return dateformattype;
    }

    public int getTimeformattype() {
        return timeformattype;
    }

    public int getLightdegree() {
        return lightdegree;
    }

    public int getStandbyrequire() {
        return standbyrequire;
    }

    public int getStandbytime() {
        return standbytime;
    }

    /**
     * Reads each field from its fixed offset. Single bytes are assigned straight to int fields,
     * and Java bytes are signed, so a raw 0xFF arrives as -1 rather than 255.
     */
    @Override
    protected void parseContentData(byte[] data) {
        if (this.getResponseStatus() == 0) {
            // The exact length guards every fixed offset below. The last field ends at offset 76,
            // so 77 bytes is the only size whose offsets all fit, and any other length leaves all
            // fields untouched.
            if (data == null || data.length != 0x4d) {
                return;
            }
            // The install time is a full four-byte field at offsets 7 to 10, decoded by byte2Int.
            byte[] installdatetime = new byte[4];
            System.arraycopy(data, 7, installdatetime, 0, 4);
            this.installdatetime = ByteUtil.byte2Int(installdatetime);
            this.batterytype = data[11];
            // Two-byte fields go through byte2short, so their values stay within the signed short
            // range even though they are stored in int fields.
            byte[] batterycapacity = new byte[2];
            System.arraycopy(data, 12, batterycapacity, 0, 2);
            this.batterycapacity =  ByteUtil.byte2short(batterycapacity);
            byte[] dcinputlowvoltageprotectionpoint = new byte[2];
            System.arraycopy(data, 14, dcinputlowvoltageprotectionpoint, 0, 2);
            this.dcinputlowvoltageprotectionpoint  = ByteUtil.byte2short(dcinputlowvoltageprotectionpoint) ;
            byte[] pvlowvoltageprotectionpoint = new byte[2];
            System.arraycopy(data, 16, pvlowvoltageprotectionpoint, 0, 2);
            this.pvlowvoltageprotectionpoint = ByteUtil.byte2short(pvlowvoltageprotectionpoint);
            this.aeaonecurrentlimitingvalue = data[18];
            byte[] acinputlowvoltageprotectionpoint = new byte[2];
            System.arraycopy(data, 19, acinputlowvoltageprotectionpoint, 0, 2);
            this.acinputlowvoltageprotectionpoint = ByteUtil.byte2short(acinputlowvoltageprotectionpoint);
            byte[] acinputhighvoltageprotectionpoint = new byte[2];
            System.arraycopy(data, 21, acinputhighvoltageprotectionpoint, 0, 2);
            this.acinputhighvoltageprotectionpoint = ByteUtil.byte2short(acinputhighvoltageprotectionpoint)  ;
            this.ratedacoutputvoltage = data[23] ;
            this.ratedacoutputfrequency = data[24] ;
            this.energysavingmodethreshold = data[25] ;
            this.maxchargingrate = data[26] ;
            byte[] constantvoltagechargingvoltage = new byte[2];
            System.arraycopy(data, 27, constantvoltagechargingvoltage, 0, 2);
            this.constantvoltagechargingvoltage = ByteUtil.byte2short(constantvoltagechargingvoltage) ;
            // Only three bytes, 29 to 31, are copied, into positions 1 to 3 of a four-byte buffer.
            // Position 0 stays zero, so byte2Int can decode the three-byte field as a four-byte
            // one.
            byte[] constantvoltagechargingdatetime = new byte[4];
            System.arraycopy(data, 29, constantvoltagechargingdatetime, 1, 3);
            this.constantvoltagechargingdatetime = ByteUtil.byte2Int(constantvoltagechargingdatetime);
            byte[] floatingchargevoltage = new byte[2];
            System.arraycopy(data, 32, floatingchargevoltage, 0, 2);
            this.floatingchargevoltage = ByteUtil.byte2short(floatingchargevoltage) ;
            // Same three-into-four layout as above, taking offsets 34 to 36.
            byte[] constantcurrentchargingdatetime = new byte[4];
            System.arraycopy(data, 34, constantcurrentchargingdatetime, 1, 3);
            this.constantcurrentchargingdatetime = ByteUtil.byte2Int(constantcurrentchargingdatetime);
            this.temperaturecompensationcoefficient = data[37];
            byte[] eqvoltage = new byte[2];
            System.arraycopy(data, 38, eqvoltage, 0, 2);
            this.eqvoltage = ByteUtil.byte2short(eqvoltage);
            // Unlike the two charging durations, this one is a two-byte field at offsets 40 and
            // 41.
            byte[] eqdatetime = new byte[2];
            System.arraycopy(data, 40, eqdatetime, 0, 2);
            this.eqdatetime = ByteUtil.byte2short(eqdatetime);
            this.inverterworkmode = data[42] ;
            this.resetfactory = data[43] ;
            this.visionlanguage = data[44] ;
            byte[] inverterratepower = new byte[2];
            System.arraycopy(data, 45, inverterratepower, 0, 2);
            this.inverterratepower = ByteUtil.byte2short(inverterratepower);
            this.batteryratevoltage = data[47];
            this.deviceconfig = data[48];
            this.temperatureunit = data[49];
            this.energysavingmodeenable = data[50];
            // The name occupies a fixed 18-byte slot at offsets 51 to 68, padded with zero bytes
            // after the text.
            byte[] blename = new byte[18];
            System.arraycopy(data, 51, blename, 0, 18);

            // Count trailing zero padding of the name field
            int count = 0;
            int len = 18;
            // Walks backwards from the last byte of the slot and stops at the first nonzero byte.
            // Zero bytes inside the name are kept; only the padding after it is counted. For "AB"
            // followed by sixteen zeros, count ends at 16.
            for (int i = 0; i < len; i++) {
                byte ch = blename[len - 1 - i];
                if (ch != 0) {
                    break;
                } else {
                    count++;
                }
            }
            // valueSize is 18 minus the padding, which is 2 in that example. An all-zero slot
            // gives 0 and an empty name, and a slot with no trailing zero keeps all 18 bytes.
            int valueSize = len - count;
            byte[] buffer = new byte[valueSize];
            // Copies from data at offset 51, the same bytes held in blename, so the trimmed buffer
            // starts where the slot starts.
            System.arraycopy(data, 51, buffer, 0, valueSize);
            // Decoded as US-ASCII, so any byte above 0x7F becomes the charset's replacement
            // character instead of raising an error.
            this.blename = new String(buffer, StandardCharsets.US_ASCII);
            // The remaining one-byte settings sit at offsets 69 to 74, directly after the name
            // slot.
            this.dodval = data[69] ;
            this.aeatwocurrentlimitingvalue = data[70];
            this.dateformattype = data[71];
            this.timeformattype = data[72];
            this.lightdegree = data[73];
            this.standbyrequire = data[74];
            // This final two-byte field at offsets 75 and 76 sets the required length of 77.
            byte[] standbytime = new byte[2];
            System.arraycopy(data, 75, standbytime, 0, 2);
            this.standbytime = ByteUtil.byte2short(standbytime) ;
        }
    }
}
