/*
 * Builds a firmware-data packet body: the sequence number, converted by ByteUtil.int2bytes,
 * followed directly by the data chunk with no length field in between.
 */
package com.zenvedex.netprotocol.request;

import com.zenvedex.netprotocol.CommandTypeEnum;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.utils.ByteUtil;

@SuppressWarnings("unused")
public class RequestFirmwareUpdateSendData extends RequestBase {
    private int sn;
    private byte[] data;

    public RequestFirmwareUpdateSendData() {
        super(UserOperationTypeEnum.Operation_Update_Data_Send_Type, CommandTypeEnum.COMMAND_UPDATE_SEND_TYPE);
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    protected byte[] generateBodyData() {
        byte[] snBytes = ByteUtil.int2bytes(sn);
        int snLen = snBytes.length;
        int datalen = this.data.length;
        int resultLen = snLen + datalen;
        byte[] resultBytes = new byte[resultLen];
        for (int i = 0; i < snLen; i++) {
            resultBytes[i] = snBytes[i];
        }
        for (int i = 0; i < datalen; i++) {
            resultBytes[snLen + i] = data[i];
        }
        return resultBytes;
    }
}
