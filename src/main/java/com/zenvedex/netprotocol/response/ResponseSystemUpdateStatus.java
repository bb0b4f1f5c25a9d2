/*
 * Parses a 15-byte (0x0f) update status reply: a two-byte status at offsets 7 and 8, a two-byte
 * device type at 10 and 11, a one-byte device id at 12 and a two-byte progress at 13 and 14. Byte
 * 9 is not read. Fields change only when getResponseStatus() is 0 and the length matches.
 */
package com.zenvedex.netprotocol.response;

import com.zenvedex.utils.ByteUtil;

public class ResponseSystemUpdateStatus extends ResponseParseBase
{
    private int status;
    private int deviceType;
    private int deviceId;
    private int progress;
    public int getStatus() {
        return status;
    }
    public int getDeviceType() {
        return deviceType;
    }
    public int getDeviceId() {
        return deviceId;
    }
    public int getProgress() {
        return progress;
    }

    @Override
    protected void parseContentData(byte[] data)
    {
        if (this.getResponseStatus() == 0)
        {
            if (data == null || data.length != 0x0f)
            {
                return;
            }
            byte[] status = new byte[2];
            status[0]=data[7];
            status[1]=data[8];
            this.status = ByteUtil.byte2short(status);

            byte[] deviceType = new byte[2];
            deviceType[0]=data[10];
            deviceType[1]=data[11];
            this.deviceType = ByteUtil.byte2short(deviceType);

            // The id byte is widened as a signed Java byte, so raw values above 0x7F come out
            // negative.
            this.deviceId =data[12];

            byte[] progress = new byte[2];
            progress[0]=data[13];
            progress[1]=data[14];
            this.progress = ByteUtil.byte2short(progress);
        }
    }
}
