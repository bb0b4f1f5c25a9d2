/*
 * Turns a 9-byte connection-status reply into one boolean per attached unit. The two bytes after
 * the 7-byte lead-in are read as an int bitmask, and bits 0–12 are tested one at a time: bits 0–7
 * set the eight bms flags, bits 8–9 the combi flags, bits 10–11 the ddx flags and bit 12 xcm16.
 * When the status is not 0 or the length is not exactly 9, every flag keeps its previous value.
 */
package com.zenvedex.netprotocol.response;

import com.zenvedex.netprotocol.NPLog;
import com.zenvedex.utils.ByteUtil;

public class ResponseDeviceStatus extends ResponseParseBase {

    /**
     * This holds the raw bitmask that every flag below is derived from. It is logged on each
     * successful parse.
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

    @Override
    protected void parseContentData(byte[] contentDataBytes) {
        if (getResponseStatus() == 0){
            if (contentDataBytes != null && contentDataBytes.length == 9) {
                byte[] deviceconnectstatusBytes = new byte[4];
                // The two content bytes go into slots 2–3 of a zeroed four-byte buffer. Slots 0–1
                // stay zero, so only the copied bytes contribute to the int.
                System.arraycopy(contentDataBytes,7,deviceconnectstatusBytes,2,2);
                deviceconnectstatus = ByteUtil.byte2Int(deviceconnectstatusBytes);
                NPLog.d("deviceconnectstatus","deviceconnectstatus:"+deviceconnectstatus);
                // For n from 0 to 12, (int)Math.pow(2,n) equals exactly 1<<n, so each line tests a
                // single bit. For example, a mask of 259 (0x0103) sets bms1, bms2 and combi1 and
                // clears all the others.
                bms1connectstatus = (deviceconnectstatus&(int)Math.pow(2,0))==(int)Math.pow(2,0);
                bms2connectstatus = (deviceconnectstatus&(int)Math.pow(2,1))==(int)Math.pow(2,1);
                bms3connectstatus = (deviceconnectstatus&(int)Math.pow(2,2))==(int)Math.pow(2,2);
                bms4connectstatus = (deviceconnectstatus&(int)Math.pow(2,3))==(int)Math.pow(2,3);
                bms5connectstatus = (deviceconnectstatus&(int)Math.pow(2,4))==(int)Math.pow(2,4);
                bms6connectstatus = (deviceconnectstatus&(int)Math.pow(2,5))==(int)Math.pow(2,5);
                bms7connectstatus = (deviceconnectstatus&(int)Math.pow(2,6))==(int)Math.pow(2,6);
                bms8connectstatus = (deviceconnectstatus&(int)Math.pow(2,7))==(int)Math.pow(2,7);
                combi1connectstatus = (deviceconnectstatus&(int)Math.pow(2,8))==(int)Math.pow(2,8);
                combi2connectstatus = (deviceconnectstatus&(int)Math.pow(2,9))==(int)Math.pow(2,9);
                ddx1connectstatus = (deviceconnectstatus&(int)Math.pow(2,10))==(int)Math.pow(2,10);
                ddx2connectstatus = (deviceconnectstatus&(int)Math.pow(2,11))==(int)Math.pow(2,11);
                // Bit 12 is the highest bit read, so any higher bits set in the mask are ignored.
                xcm16connectstatus = (deviceconnectstatus&(int)Math.pow(2,12))==(int)Math.pow(2,12);
            }
        }
    }
}
