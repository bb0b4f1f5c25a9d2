/*
 * Parses an 11-byte (0x0b) reply whose four bytes at offsets 7 to 10 are assembled by hand and
 * decoded by byte2Int into eventtotal. A nonzero response status or any other length leaves the
 * field unchanged.
 */
package com.zenvedex.netprotocol.response;

import com.zenvedex.utils.ByteUtil;

public class ResponseSystemEventTotal extends ResponseParseBase {
    private int eventtotal;

    public int getEventtotal() {
        return eventtotal;
    }

    @Override
    protected void parseContentData(byte[] data) {
        if (this.getResponseStatus() == 0) {
            if (data == null || data.length != 0x0b) {
                return;
            }

            byte[] eventtotal = new byte[4];
            eventtotal[0]=data[7];
            eventtotal[1]=data[8];
            eventtotal[2]=data[9];
            eventtotal[3]=data[10];
            this.eventtotal = ByteUtil.byte2Int(eventtotal);
        }
    }
}
