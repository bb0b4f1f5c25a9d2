/*
 * Builds the start, end and failed-end messages that bracket a firmware update. Static factories
 * pick the operation type, status and target type and fill in the package count and identity; the
 * private constructor keeps callers from skipping them. generateBodyData then writes status, type,
 * package count, a 32-byte identity field and, for the forced variants only, the target device
 * type and ID.
 */
package com.zenvedex.netprotocol.request;

import com.zenvedex.netprotocol.CommandTypeEnum;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.utils.ByteUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class RequestFirmwareUpdateStartEnd extends RequestBase {
    /**
     * 0x02 in the start factories, 0x01 in the end and failed-end ones.
     */
    private byte status;
    private byte type;// 03:指定设备
    private int packagecount;
    private String identity;
    /**
     * Set to true only by the force factories; it decides whether the three device bytes are
     * appended.
     */
    private boolean isforce;
    private short deviceType;
    private byte deviceId; // type为03时， 该值有效，其它不关注

    /**
     * Plain start: type 0x01, status 0x02, no device bytes appended.
     */
    public static RequestFirmwareUpdateStartEnd initStartWithPackageNum(int packagecount, String identity) {
        RequestFirmwareUpdateStartEnd r = new RequestFirmwareUpdateStartEnd(UserOperationTypeEnum.Operation_Update_StartUp_Send_Type, CommandTypeEnum.COMMAND_STARTEND_UPDATE_SEND_TYPE);
        r.type = 0x01;
        r.status = 0x02;
        r.packagecount = packagecount;
        r.identity = identity;
        r.isforce = false;
        return r;
    }

    public static RequestFirmwareUpdateStartEnd initEndWithPackageNum(int packagecount, String identity) {
        RequestFirmwareUpdateStartEnd r = new RequestFirmwareUpdateStartEnd(UserOperationTypeEnum.Operation_Update_End_Send_Type, CommandTypeEnum.COMMAND_STARTEND_UPDATE_SEND_TYPE);
        r.type = 0x01;
        r.status = 0x01;
        r.packagecount = packagecount;
        r.identity = identity;
        r.isforce = false;
        return r;
    }

    /**
     * Writes the same body as initEndWithPackageNum; only the operation type given to RequestBase
     * differs.
     */
    public static RequestFirmwareUpdateStartEnd initFailedEndWithPackageNum(int packagecount, String identity) {
        RequestFirmwareUpdateStartEnd r = new RequestFirmwareUpdateStartEnd(UserOperationTypeEnum.Operation_Update_FailedEnd_Send_Type, CommandTypeEnum.COMMAND_STARTEND_UPDATE_SEND_TYPE);
        r.type = 0x01;
        r.status = 0x01;
        r.packagecount = packagecount;
        r.identity = identity;
        r.isforce = false;
        return r;
    }

    /**
     * Forced variant with type 0x03; devType is narrowed to a short and devId to a byte, so devId
     * 260 is sent as 4.
     */
    public static RequestFirmwareUpdateStartEnd initForceStartWithPackageNum(int devType, int devId, int packagecount, String identity) {
        RequestFirmwareUpdateStartEnd r = new RequestFirmwareUpdateStartEnd(UserOperationTypeEnum.Operation_Update_StartUp_Send_Type, CommandTypeEnum.COMMAND_STARTEND_UPDATE_SEND_TYPE);
        r.type = 0x03;
        r.status = 0x02;
        r.packagecount = packagecount;
        r.identity = identity;
        r.isforce = true;
        r.deviceType = (short) devType;
        r.deviceId = (byte) devId;
        return r;
    }

    public static RequestFirmwareUpdateStartEnd initForceEndWithPackageNum(int devType, int devId, int packagecount, String identity) {
        RequestFirmwareUpdateStartEnd r = new RequestFirmwareUpdateStartEnd(UserOperationTypeEnum.Operation_Update_End_Send_Type, CommandTypeEnum.COMMAND_STARTEND_UPDATE_SEND_TYPE);
        r.type = 0x03;
        r.status = 0x01;
        r.packagecount = packagecount;
        r.identity = identity;
        r.isforce = true;
        r.deviceType = (short) devType;
        r.deviceId = (byte) devId;
        return r;
    }

    public static RequestFirmwareUpdateStartEnd initForceFailedEndWithPackageNum(int devType, int devId, int packagecount, String identity) {
        RequestFirmwareUpdateStartEnd r = new RequestFirmwareUpdateStartEnd(UserOperationTypeEnum.Operation_Update_FailedEnd_Send_Type, CommandTypeEnum.COMMAND_STARTEND_UPDATE_SEND_TYPE);
        r.type = 0x03;
        r.status = 0x01;
        r.packagecount = packagecount;
        r.identity = identity;
        r.isforce = true;
        r.deviceType = (short) devType;
        r.deviceId = (byte) devId;
        return r;
    }

    /**
     * Private so instances come only from the factories, which set every field the body needs.
     */
    private RequestFirmwareUpdateStartEnd(UserOperationTypeEnum operationType, CommandTypeEnum commandType) {
        super(operationType, commandType);
    }

    @Override
    protected byte[] generateBodyData() {
        List<Byte> l = new ArrayList<>();
        l.add(status);
        l.add(type);
        // The count is written as every byte int2bytes returns, so the body length depends on that
        // helper.
        byte[] packcountBs = ByteUtil.int2bytes(packagecount);
        for (byte b : packcountBs
        ) {
            l.add(b);
        }
        // Identity goes into a fixed 32-byte field: ASCII bytes are copied up to 32 and the rest
        // stays zero, so "AB12" gives four bytes then 28 zeros, while a longer identity is cut at
        // 32. A null identity throws.
        byte[] serialBs = identity.getBytes(StandardCharsets.US_ASCII);
        byte[] serialFor32 = new byte[32];
        int len = serialBs.length;
        if (len > 32) {
            len = 32;
        }
        for (int i = 0; i < len; i++) {
            serialFor32[i] = serialBs[i];
        }
        for (int i = 0; i < 32; i++) {
            l.add(serialFor32[i]);
        }

        // Appends the device type as two bytes, then the device ID, only for the forced factories.
        if (isforce) {
            byte[] deviceTypeBs = ByteUtil.short2bytes(deviceType);
            l.add(deviceTypeBs[0]);
            l.add(deviceTypeBs[1]);
            l.add(deviceId);
        }
        int allCount = l.size();
        byte[] resultD = new byte[allCount];
        for (int i = 0; i < allCount; i++) {
            resultD[i] = l.get(i);
        }
        return resultD;
    }
}
