/*
 * Builds the body of a paged record query: one record-type byte, four bytes of the start index and
 * two bytes of the record count, all produced by ByteUtil conversions, and returned without
 * encryption.
 */
package com.zenvedex.netprotocol.request;

import com.zenvedex.netprotocol.CommandTypeEnum;
import com.zenvedex.netprotocol.UserOperationTypeEnum;
import com.zenvedex.utils.ByteUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public class RequestEventHistoryPageQuery extends RequestBase {
    // Narrowed to one byte when sent, so 300 goes out as 44.
    private int recordType;
    private int startIndex; //开始索引
    // Narrowed to a short when sent, so values above 32767 wrap: 70000 is sent as 4464.
    private int recordCount;//记录条数

    public RequestEventHistoryPageQuery(UserOperationTypeEnum operationType) {
        super(operationType, CommandTypeEnum.COMMAND_PAGEQUERY_RECORD_SEND_TYPE);
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    @Override
    protected byte[] generateBodyData() {
        List<Byte> l = new ArrayList<>();
        byte recordTypeByte = (byte) recordType;
        l.add(recordTypeByte);
        byte[] startIndexBytes = ByteUtil.int2bytes(startIndex);
        // Reads exactly four bytes from the int2bytes result, so that helper must return at least
        // four.
        for (int i = 0; i < 4; i++) {
            l.add(startIndexBytes[i]);
        }
        byte[] recordCountBytes = ByteUtil.short2bytes((short) recordCount);
        for (int i = 0; i < 2; i++) {
            l.add(recordCountBytes[i]);
        }


        int allCount = l.size();
        byte[] resultD = new byte[allCount];
        for (int i = 0; i < allCount; i++) {
            resultD[i] = l.get(i);
        }
        return resultD;
    }
}
