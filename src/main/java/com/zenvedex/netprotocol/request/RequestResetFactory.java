/*
 * Reset-to-factory request that sends a three-byte all-zero body, passing the response-type
 * operation and command enums to RequestBase; it has no setters, so every instance yields the same
 * body.
 */
package com.zenvedex.netprotocol.request;

import com.zenvedex.netprotocol.CommandTypeEnum;
import com.zenvedex.netprotocol.UserOperationTypeEnum;

@SuppressWarnings("unused")
public class RequestResetFactory extends RequestBase {

    public RequestResetFactory() {
        super(UserOperationTypeEnum.Operation_ResetFactory_Response_Type, CommandTypeEnum.COMMAND_RESETFACTORY_RESPONSE_TYPE);
    }

    @Override
    protected byte[] generateBodyData() {
        int dataLen = 3;
        byte[] data = new byte[dataLen];
        for (int i = 0; i < dataLen; i++) {
            data[i] = 0;
        }
        return data;
    }
}
