/*
 * Parses an 11-byte (0x0b) reply that holds one four-byte timestamp at offsets 7 to 10, decoded by
 * byte2Int. A nonzero response status or any other length leaves systemTimestamp at its prior
 * value, 0 on a new object.
 */
package com.zenvedex.netprotocol.response;

import com.zenvedex.utils.ByteUtil;

public class ResponseSystemDateTime extends ResponseParseBase {
    private int systemTimestamp;

    public int getSystemTimestamp() {
        return systemTimestamp;
    }

    @Override
    protected void parseContentData(byte[] data) {
        if (this.getResponseStatus() == 0) {
            if (data == null || data.length != 0x0b) {
                return;
            }
            byte[] systemTimestamp = new byte[4];
            System.arraycopy(data, 7, systemTimestamp, 0, 4);
            this.systemTimestamp = ByteUtil.byte2Int(systemTimestamp);
        }
    }
}
