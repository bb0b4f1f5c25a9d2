/*
 * Parses a configuration reply whose content must be exactly 17 bytes: it logs the 10 bytes that
 * follow the 7-byte lead-in as US-ASCII text, then reads the two ASCII characters at offsets 13–14
 * as a decimal number for maxchargecurrent.
 */
package com.zenvedex.netprotocol.response;

import com.zenvedex.netprotocol.NPLog;

import java.nio.charset.StandardCharsets;

public class ResponseCOMBIConfig extends ResponseParseBase {

    /**
     * Keeps its earlier value, 0 on a new instance, unless a status-0 reply of 17 bytes holds two
     * parseable characters.
     */
    private int maxchargecurrent;

    public int getMaxchargecurrent() {
        return maxchargecurrent;
    }

    @Override
    protected void parseContentData(byte[] contentDataBytes) {
        if (getResponseStatus() == 0){
            if (contentDataBytes != null && contentDataBytes.length == 17) {
                byte[] bytes1 = new byte[10];
                System.arraycopy(contentDataBytes,7,bytes1,0,10);
                NPLog.d("data:"+new String(bytes1,StandardCharsets.US_ASCII));
                byte[] bytes = new byte[2];
                System.arraycopy(contentDataBytes,13,bytes,0,2);
                String maxStr = new String(bytes,StandardCharsets.US_ASCII);
                try{
                    // For example, the characters '3','2' give 32, while " 5" or "A1" throw and
                    // are only printed.
                    maxchargecurrent = Integer.parseInt(maxStr);
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }
            }
        }
    }
}
