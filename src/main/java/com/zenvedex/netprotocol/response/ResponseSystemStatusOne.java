/*
 * Decodes a 26-byte (0x1a) status reply into eleven int fields exposed through getters.
 * parseContentData reads them at fixed offsets from 7 through 25, only when getResponseStatus() is
 * 0 and the length matches exactly; otherwise no field is assigned and each keeps its earlier
 * value. Two-byte fields pass through byte2short and the single four-byte field through byte2Int,
 * while single bytes are widened directly to int.
 */
package com.zenvedex.netprotocol.response;

import com.zenvedex.utils.ByteUtil;

public class ResponseSystemStatusOne extends ResponseParseBase {
    private int systemconnectpointnumber;
    private int firmwareupdatestatus;
    private int firmwareupdatedvice;
    private int firmwareupdateprogress;
    private int carinnertemperature;
    private int caroutertemperature;
    private int socone;
    private int soctwo;
    private int reserve1;
    private int reserve2;
    private int reserve3;

    public int getSystemconnectpointnumber() {
        return systemconnectpointnumber;
    }

    public int getFirmwareupdatestatus() {
        return firmwareupdatestatus;
    }

    public int getFirmwareupdatedvice() {
        return firmwareupdatedvice;
    }

    public int getFirmwareupdateprogress() {
        return firmwareupdateprogress;
    }

    public int getCarinnertemperature() {
        return carinnertemperature;
    }

    public int getCaroutertemperature() {
        return caroutertemperature;
    }

    public int getSocone() {
        return socone;
    }

    public int getSoctwo() {
        return soctwo;
    }

    public int getReserve1() {
        return reserve1;
    }

    public int getReserve2() {
        return reserve2;
    }

    public int getReserve3() {
        return reserve3;
    }

    @Override
    protected void parseContentData(byte[] data) {
        if (this.getResponseStatus() == 0) {
            // 26 bytes is exactly what the layout uses: the last field, reserve3, occupies offsets
            // 24 and 25.
            if (data == null || data.length != 0x1a) {
                return;
            }
            byte[] systemconnectpointnumber = new byte[2];
            System.arraycopy(data, 7, systemconnectpointnumber, 0, 2);
            this.systemconnectpointnumber = ByteUtil.byte2short(systemconnectpointnumber) ;
            byte[] firmwareupdatestatus = new byte[2];
            System.arraycopy(data, 9, firmwareupdatestatus, 0, 2);
            this.firmwareupdatestatus = ByteUtil.byte2short(firmwareupdatestatus);
            // The only four-byte field in this reply, at offsets 11 to 14, decoded by byte2Int.
            byte[] firmwareupdatedvice = new byte[4];
            System.arraycopy(data, 11, firmwareupdatedvice, 0, 4);
            this.firmwareupdatedvice = ByteUtil.byte2Int(firmwareupdatedvice);
            byte[] firmwareupdateprogress = new byte[2];
            System.arraycopy(data, 15, firmwareupdateprogress, 0, 2);
            this.firmwareupdateprogress = ByteUtil.byte2short(firmwareupdateprogress) ;
            // The four single bytes at offsets 17 to 20 are signed Java bytes widened to int, so
            // they read as -128 to 127. A raw 0xC8 comes out as -56.
            this.carinnertemperature = data[17];
            this.caroutertemperature = data[18];
            this.socone = data[19] ;
            this.soctwo = data[20] ;
            // reserve1 is a single byte at offset 21, while reserve2 and reserve3 are two-byte
            // fields at 22 and 24.
            this.reserve1 = data[21];
            byte[] reserve2 = new byte[2];
            System.arraycopy(data, 22, reserve2, 0, 2);
            this.reserve2 =ByteUtil.byte2short(reserve2);
            byte[] reserve3 = new byte[2];
            System.arraycopy(data, 24, reserve3, 0, 2);
            this.reserve3 = ByteUtil.byte2short(reserve3);
        }
    }
}
