/*
 * Builds the body of a query-send request covering a range of addresses: the address-length
 * constant, then a start and an end address, each written as two device-type bytes, the device ID
 * and two address bytes. Unlike the config and control requests, this body is returned unencrypted
 * and has no length or payload field.
 */
package com.zenvedex.netprotocol.request;

import com.zenvedex.netprotocol.CommandTypeEnum;
import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.netprotocol.UserOperationTypeEnum;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public abstract class RequestDataQuery extends RequestBase {
    private byte[] deviceTypeBytes;
    private byte deviceID;
    private byte[] startAddressBytes;
    private byte[] endAddressBytes;

    public RequestDataQuery(UserOperationTypeEnum operationType) {
        super(operationType, CommandTypeEnum.COMMAND_QUERY_SEND_TYPE);
    }

    public void setDeviceTypeBytes(byte[] deviceTypeBytes) {
        this.deviceTypeBytes = deviceTypeBytes;
    }

    public void setDeviceID(byte deviceID) {
        this.deviceID = deviceID;
    }

    public void setStartAddressBytes(byte[] startAddressBytes) {
        this.startAddressBytes = startAddressBytes;
    }

    public void setEndAddressBytes(byte[] endAddressBytes) {
        this.endAddressBytes = endAddressBytes;
    }

    @Override
    protected byte[] generateBodyData() {
        List<Byte> l = new ArrayList<>();
        l.add(ProtocolConstant.Address_Len);
        for (int i = 0; i < 2; i++) {
            l.add(deviceTypeBytes[i]);
        }
        l.add(deviceID);
        for (int i = 0; i < 2; i++) {
            l.add(startAddressBytes[i]);
        }
        for (int i = 0; i < 2; i++) {
            l.add(deviceTypeBytes[i]);
        }
        l.add(deviceID);
        for (int i = 0; i < 2; i++) {
            l.add(endAddressBytes[i]);
        }
        int allCount = l.size();
        byte[] resultD = new byte[allCount];
        for (int i = 0; i < allCount; i++) {
            resultD[i] = l.get(i);
        }
        return resultD;
    }
}
