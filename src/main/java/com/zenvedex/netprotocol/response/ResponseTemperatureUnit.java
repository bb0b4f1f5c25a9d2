package com.zenvedex.netprotocol.response;

/**
 * Class containing the parsed contents of a temperature unit response
 */
public class ResponseTemperatureUnit extends ResponseParseBase {

    // Temperature unit, taken from byte 7 of the content
    private int temperatureunit;

    public ResponseTemperatureUnit() {
    }

    public int getTemperatureunit() {
        return temperatureunit;
    }

    // Only an accepted response (status 0x00) with 8 content bytes is parsed
    @Override
    protected void parseContentData(byte[] Content) {
        // If the check fails, the unit keeps its current value, which is 0 on a new instance.
        if ((getResponseStatus() == 0x00) && (Content != null) && (Content.length==8) ) {
            // Content[7] is a signed Java byte, so values from 0x80 up are stored as negative
            // ints; 0xFF becomes -1.
            temperatureunit = Content[7];
        }
    }


}
