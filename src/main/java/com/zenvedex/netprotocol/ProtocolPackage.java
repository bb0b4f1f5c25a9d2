/*
 * Builds and parses framed protocol packets. For sending, initGenData fills the header fields and
 * body. getSendDataPackage then serialises them, appends a CRC16 MODBUS, escapes the result with
 * DataEscapeUtil, and wraps it in an escaped length field plus a 0xFE head and tail. For
 * receiving, initParseData reverse-escapes a whole frame and reads each field from fixed offsets.
 * One of the two init methods must run before the getters or getSendDataPackage, because the
 * arrays and command those use start out null.
 */
package com.zenvedex.netprotocol;

import com.zenvedex.utils.ByteUtil;
import com.zenvedex.utils.CRCUtil;
import com.zenvedex.utils.DataEscapeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ProtocolPackage implements Serializable {
    private byte packageHead = (byte) 0xFE;// 1字节，包头 (1)
    private byte[] sequencebytes;  // 4字节数组，包序列 (4)
    private String sequenceString;
    private byte systemType;         // 1字节，系统类型
    private byte[] systemTypebytes; // 4字节，系统类型
    private int systemTime; //4字节,设备系统时间
    private UserOperationTypeEnum operationType; // 用户操作类型
    private CommandTypeEnum commendType; //2字节消息类型
    private byte[] bodyDataBytes; //N字节参数值
    private short protocolVersion;
    private short protocolLength = 18;// 2字节，协议长度
    private short packageLength;//2字节，转义后的数据长度
    private short crcValidate; // 2字节，校验码
    private byte packageTail = (byte) 0xFE;// 1字节，包尾 (1)

    public ProtocolPackage() {
    }

    /**
     * Every generated packet takes System_Type and Protocol_Version from ProtocolConstant and gets
     * a fresh random sequence; the body is kept by reference and must be non-null before
     * serialising.
     */
    public void initGenData(UserOperationTypeEnum operationType, CommandTypeEnum commend, byte[] body) {
        this.operationType = operationType;
        this.systemType = ProtocolConstant.System_Type;
        this.systemTypebytes = new byte[]{systemType, 0x00, 0x00, 0x00};
        this.protocolVersion = ProtocolConstant.Protocol_Version;
        this.sequencebytes = createSequence();
        this.sequenceString = ByteUtil.bytesToHexString(sequencebytes);
        this.commendType = commend;
        this.bodyDataBytes = body;
        this.protocolLength = 18;
        this.packageHead = (byte) 0xFE;
        this.packageTail = (byte) 0xFE;
    }

    /**
     * Offsets after reverse-escaping: 0 head, 1-2 package length, 3-4 protocol length (not read),
     * 5-8 sequence, 9-10 version, 11-14 system type, 15-18 system time, 19-20 command, then the
     * body, two CRC bytes and the tail.
     */
    public void initParseData(byte[] data) {
        data = DataEscapeUtil.reverseEscape(data, 0, data.length);
        int len = data.length;
        this.packageHead = (byte) 0xFE;
        this.packageTail = (byte) 0xFE;
        this.protocolLength = 18;
        byte[] lenBuffer = new byte[]{data[1], data[2]};
        this.packageLength = ByteUtil.byte2short(lenBuffer);

        this.sequencebytes = new byte[]{data[5], data[6], data[7], data[8]};
        this.sequenceString = ByteUtil.bytesToHexString(sequencebytes);
        //protocol_version
        byte[] versionBuffer = new byte[]{data[9], data[10]};
        this.protocolVersion = ByteUtil.byte2short(versionBuffer);
        //system_type
        this.systemTypebytes = new byte[]{data[11], data[12], data[13], data[14]};
        this.systemType = data[11];
        byte[] sysTimeBuffer = new byte[]{data[15], data[16], data[17], data[18]};
        this.systemTime = ByteUtil.byte2Int(sysTimeBuffer);
        byte[] commandBuffer = new byte[]{data[19], data[20]};
        int commandNum = ByteUtil.byte2short(commandBuffer);
        this.commendType = CommandTypeEnum.getCommandTypeEnum(commandNum);
        // The 24 non-body bytes are 21 header bytes plus 2 CRC bytes and 1 tail byte, so a 30-byte
        // frame carries a 6-byte body; frames under 24 bytes throw here or earlier.
        int bodyLen = len - 24;
        this.bodyDataBytes = new byte[bodyLen];
        for (int i = 0; i < bodyLen; i++) {
            bodyDataBytes[i] = data[21 + i];
        }
        // The CRC is only stored here, not compared; ReceiveDataVerify.verifyData recomputes it.
        byte[] crcBuffer = new byte[]{data[len - 3], data[len - 2]};
        this.crcValidate = ByteUtil.byte2short(crcBuffer);
    }

    public byte[] getSendDataPackage() {
        List<Byte> sendDatas = new ArrayList<>();
        int i = 0;
        int j = 0;
        byte[] bytes = null;
        bytes = ByteUtil.short2bytes(protocolLength);
        sendDatas.add(bytes[0]);
        sendDatas.add(bytes[1]);
        sendDatas.add(sequencebytes[0]);
        sendDatas.add(sequencebytes[1]);
        sendDatas.add(sequencebytes[2]);
        sendDatas.add(sequencebytes[3]);
        bytes = ByteUtil.short2bytes(protocolVersion);
        sendDatas.add(bytes[0]);
        sendDatas.add(bytes[1]);
        sendDatas.add(systemTypebytes[0]);
        sendDatas.add(systemTypebytes[1]);
        sendDatas.add(systemTypebytes[2]);
        sendDatas.add(systemTypebytes[3]);
        // Each call stamps the current epoch seconds, so serialising the same packet twice gives
        // different bytes and a different CRC.
        this.systemTime = (int) (System.currentTimeMillis() / 1000);
        bytes = ByteUtil.int2bytes(this.systemTime);
        sendDatas.add(bytes[0]);
        sendDatas.add(bytes[1]);
        sendDatas.add(bytes[2]);
        sendDatas.add(bytes[3]);
        short command = (short) this.commendType.getCommand();
        bytes = ByteUtil.short2bytes(command);
        sendDatas.add(bytes[0]);
        sendDatas.add(bytes[1]);
        int bodyLen = bodyDataBytes.length;
        for (i = 0; i < bodyLen; i++) {
            sendDatas.add(bodyDataBytes[i]);
        }
        i = sendDatas.size();
        bytes = new byte[i];
        for (j = 0; j < i; j++) {
            bytes[j] = sendDatas.get(j).byteValue();
        }
        // The CRC covers everything gathered so far, from protocol length through body, and
        // excludes the head, the package length and the tail.
        short crcCode = CRCUtil.crc16MODBUS(bytes);
        bytes = ByteUtil.short2bytes(crcCode);
        sendDatas.add(bytes[0]);
        sendDatas.add(bytes[1]);

        //head和tail忽略，最后统一添加

        int size = sendDatas.size();
        byte[] originData = new byte[size];
        for (i = 0; i < size; i++) {
            originData[i] = sendDatas.get(i).byteValue();
        }

        // Worked size: a 20-byte body gives 2+4+2+4+4+2+20+2 = 40 bytes before escaping; if no
        // byte needs escaping, packageLength becomes 40.
        byte[] dataPackage = DataEscapeUtil.escape(originData, 0, originData.length);
        this.packageLength = (short) dataPackage.length;
        //消息包长度
        byte[] packageLengthBytes = ByteUtil.short2bytes(this.packageLength);
        // The length field is escaped on its own, so it can take more than two bytes, and the
        // frame size below uses its escaped length.
        packageLengthBytes = DataEscapeUtil.escape(packageLengthBytes, 0, packageLengthBytes.length);

        // Frame size = escaped data + escaped length field + head + tail; continuing the example
        // with a plain two-byte length, 40 + 2 + 2 = 44 bytes.
        int packageEscapeLen = packageLength + packageLengthBytes.length + 2;
        byte[] packageDataOriginal = new byte[packageEscapeLen];
        packageDataOriginal[0] = packageHead;
        packageDataOriginal[packageEscapeLen - 1] = packageTail;

        int packageLenByteLen = packageLengthBytes.length;
        for (i = 0; i < packageLenByteLen; i++) {
            packageDataOriginal[1 + i] = packageLengthBytes[i];
        }

        for (int x = 0; x < packageLength; x++) {
            packageDataOriginal[1 + packageLenByteLen + x] = dataPackage[x];
        }

        return packageDataOriginal;
    }

    private byte[] createSequence() {
        Random random = new Random();
        byte[] randomBuffer = new byte[3];
        random.nextBytes(randomBuffer);
        // The sequence is a fixed first byte 0x02 followed by three random bytes, so two packets
        // can share a sequence by chance.
        byte[] sequenceNo = new byte[]{0x02, randomBuffer[0], randomBuffer[1], randomBuffer[2]};
        return sequenceNo;
    }

    public UserOperationTypeEnum getOperationType() {
        return operationType;
    }

    public String getSequenceString() {
        return sequenceString;
    }

    public CommandTypeEnum getCommendType() {
        return commendType;
    }

    public byte[] getBodyDataBytes() {
        return bodyDataBytes;
    }

    public short getProtocolVersion() {
        return protocolVersion;
    }
}
