/*
 * Connect request with no settable fields: its body is 64 zero bytes, so every instance hands
 * RequestBase the same body.
 */
package com.zenvedex.netprotocol.request;

import com.zenvedex.netprotocol.CommandTypeEnum;
import com.zenvedex.netprotocol.UserOperationTypeEnum;

@SuppressWarnings({"WeakerAccess", "unused"})
public class RequestConnect extends RequestBase {

    public RequestConnect() {
        super(UserOperationTypeEnum.Operation_Connect_Connect_Type, CommandTypeEnum.COMMAND_CONNECT_SEND_TYPE);
    }

    @Override
    protected byte[] generateBodyData() {
        int dataLen = 64;
        byte[] data = new byte[dataLen];
        for (int i = 0; i < dataLen; i++) {
            data[i] = 0;
        }
        return data;
    }
}
