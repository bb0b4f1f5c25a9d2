package com.zenvedex.netprotocol.response;

/**
 * Class containing the parsed contents of a water level status response
 */
public class ResponseWaterLevelStatus extends ResponseParseBase {

    private byte waterlevel1;
    private byte waterlevel2;
    private byte waterlevel3;

    public ResponseWaterLevelStatus() {
    }

    /**
     * Each level is stored as a signed byte and widened to int here, so a raw 0xFF reads back as
     * -1.
     */
    public int getWaterlevel1() {
        return waterlevel1;
    }

    public int getWaterlevel2() {
        return waterlevel2;
    }

    public int getWaterlevel3() {
        return waterlevel3;
    }

    // Only an accepted response (status 0x00) with 10 content bytes is parsed
    @Override
    protected void parseContentData(byte[] Content) {
        // If the status or length check fails, all three levels keep their current values, which
        // are 0 on a new instance.
        if ((getResponseStatus() == 0x00) && (Content != null) && (Content.length==10) ) {
            waterlevel1 = Content[7];
            waterlevel2 = Content[8];
            waterlevel3 = Content[9];
        }

    }


}
