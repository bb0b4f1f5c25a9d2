/*
 * Extracts a device name from a 25-byte reply. The 18 bytes after the 7-byte lead-in form a fixed
 * field padded with trailing zero bytes, which are stripped before the remainder is decoded as
 * US-ASCII.
 */
package com.zenvedex.netprotocol.response;

import java.nio.charset.StandardCharsets;

public class ResponseDeviceName extends ResponseParseBase {

    private String deviceName;

    public String getDeviceName() {
        return deviceName;
    }

    @Override
    protected void parseContentData(byte[] contentDataBytes) {
        if (getResponseStatus() == 0){
            if (contentDataBytes != null && contentDataBytes.length == 25) {
                byte[] bytes1 = new byte[18];
                System.arraycopy(contentDataBytes,7,bytes1,0,18);
                // count trailing zero padding bytes
                int endPostion = 0;
                // The scan runs backwards from index 17 and stops at the first non-zero byte, so
                // zero bytes inside the name are kept. For example, 'A','B' followed by 16 zeros
                // gives endPostion 16 and a 2-byte name, and 18 zeros give an empty string.
                for (int i=0;i<18;i++){
                    if (bytes1[17-i] == 0){
                       endPostion++;
                    }else {
                        break;
                    }
                }
                int nameBytesLength = 18-endPostion;
                byte[] nameBytes = new byte[nameBytesLength];
                // The copy comes from the source array at offset 7, which holds the same bytes as
                // bytes1.
                System.arraycopy(contentDataBytes,7,nameBytes,0,nameBytesLength);
                deviceName = new String(nameBytes,StandardCharsets.US_ASCII);
            }
        }
    }
}
