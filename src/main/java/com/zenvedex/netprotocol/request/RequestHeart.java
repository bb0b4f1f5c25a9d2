/*
 * Heartbeat request whose body is always the two fixed bytes 0x00 0x01, with no settable fields.
 */
package com.zenvedex.netprotocol.request;

import com.zenvedex.netprotocol.CommandTypeEnum;
import com.zenvedex.netprotocol.UserOperationTypeEnum;

@SuppressWarnings("ALL")
public class RequestHeart extends RequestBase {
    public RequestHeart() {
        super(UserOperationTypeEnum.Operation_Heart_Send_Type, CommandTypeEnum.COMMAND_HEARTBEAT_SEND_TYPE);
    }

    @Override
    protected byte[] generateBodyData() {
        return new byte[]{0x00, 0x01};
    }
}
