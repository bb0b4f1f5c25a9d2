/*
 * Builds the body of a config-send request: the address-length constant, two device-type bytes,
 * the device ID, two address bytes, then a one-byte length and the subclass's config data. The
 * assembled bytes are encrypted with EncodeUtil under the protocol key and returned to
 * RequestBase.getProtocolPackage, so subclasses only supply generateConfigData.
 */
package com.zenvedex.netprotocol.request;

import com.zenvedex.netprotocol.CommandTypeEnum;
import com.zenvedex.netprotocol.NPLog;
import com.zenvedex.netprotocol.ProtocolConstant;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.utils.ByteUtil;
import com.zenvedex.utils.EncodeUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess,unused")
public abstract class RequestConfig extends RequestBase {
    private byte[] deviceTypeBytes;
    private byte deviceID;
    private byte[] addressBytes;

    public RequestConfig(UserOperationTypeEnum operationType) {
        super(operationType, CommandTypeEnum.COMMAND_CONFIG_SEND_TYPE);
    }

    public void setDeviceTypeBytes(byte[] deviceTypeBytes) {
        this.deviceTypeBytes = deviceTypeBytes;
    }

    public void setDeviceID(byte deviceID) {
        this.deviceID = deviceID;
    }

    public void setAddressBytes(byte[] addressBytes) {
        this.addressBytes = addressBytes;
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
            l.add(addressBytes[i]);
        }
        byte[] datas = generateConfigData();
        int len = datas.length;
        // The length fits in one byte, so only its low eight bits survive: 300 data bytes are
        // recorded as 44.
        l.add((byte) len);
        for (int i = 0; i < len; i++) {
            l.add(datas[i]);
        }
        int allCount = l.size();
        byte[] resultD = new byte[allCount];
        for (int i = 0; i < allCount; i++) {
            resultD[i] = l.get(i);
        }

        NPLog.d("加密之前数据:" + ByteUtil.bytesToHexString(resultD));
        byte[] encodeD = EncodeUtil.encodeData(resultD, ProtocolConstant.ProtocolDesKey);
        NPLog.d("加密之后数据:" + ByteUtil.bytesToHexString(encodeD));
        return encodeD;
    }

    protected abstract byte[] generateConfigData();
}
