/*
 * Decodes the fixed header at the start of a firmware image into fields: a one-byte MCU number, a
 * six-byte procedure id, a six-byte procedure version, a 30-byte version id, a one-byte flag, and
 * four bytes turned into the int packCount. The getters return meaningful data only after
 * parseFirmware has succeeded. reserve is never assigned, so getReserve returns null.
 */
package com.zenvedex.regomii.jh.model;

import com.zenvedex.utils.ByteUtil;

public class FirmwareData {
    private byte mucNum;
    private byte[] procedureID = new byte[6];
    private byte[] procedureVersion = new byte[6];
    private byte[] firmVersionID = new byte[30];
    private byte asFlag;
    private byte[] packCountBytes = new byte[4];
    private int packCount;
    private byte[] reserve;

    public boolean parseFirmware(byte[] firmware) {
        // At least 256 bytes are required although only the first 48 are read (1+6+6+30+1+4). A
        // null or shorter array returns false and leaves every field as it was.
        if (firmware == null || firmware.length < 256) {
            return false;
        }
        int i, index = 0;
        mucNum = firmware[index++];
        for (i = 0; i < procedureID.length; i++) {
            procedureID[i] = firmware[index++];
        }
        for (i = 0; i < procedureVersion.length; i++) {
            procedureVersion[i] = firmware[index++];
        }
        for (i = 0; i < firmVersionID.length; i++) {
            firmVersionID[i] = firmware[index++];
        }
        asFlag=firmware[index++];
        for (i = 0; i < packCountBytes.length; i++) {
            packCountBytes[i] = firmware[index++];
        }
        // Bytes 44 to 47 become packCount. The order in which those bytes are combined is decided
        // by ByteUtil.byte2Int with its flag set to true.
        packCount = ByteUtil.byte2Int(packCountBytes, true);
        return true;
    }

    public byte getMucNum() {
        return mucNum;
    }

    /**
     * The array getters hand out the internal arrays themselves, and a later parseFirmware call
     * overwrites them in place.
     */
    public byte[] getProcedureID() {
        return procedureID;
    }

    public byte[] getProcedureVersion() {
        return procedureVersion;
    }

    public byte[] getFirmVersionID() {
        return firmVersionID;
    }

    public byte getAsFlag() {
        return asFlag;
    }

    public byte[] getPackCountBytes() {
        return packCountBytes;
    }

    public int getPackCount() {
        return packCount;
    }

    public byte[] getReserve() {
        return reserve;
    }
}
