/*
 * Checks incoming data in two stages. verifyReceiveData classifies each received chunk by its
 * position and its 0xFE markers to tell where a frame starts and ends. verifyData then checks a
 * complete frame's minimum size, escaped length field and CRC16 MODBUS. Both rules mirror how
 * ProtocolPackage.getSendDataPackage lays out and escapes a frame.
 */
package com.zenvedex.netprotocol;

import com.zenvedex.utils.ByteUtil;
import com.zenvedex.utils.CRCUtil;
import com.zenvedex.utils.DataEscapeUtil;

public class ReceiveDataVerify {
    /**
     * index is the chunk's position within the frame, and only 0 counts as the first chunk; null
     * or empty data yields EMPTY before index is looked at.
     */
    public static ReceiveDataEnum verifyReceiveData(byte[] data, int index) {
        if (data != null && data.length > 0) {
            boolean first = false;
            int len = data.length;
            if (index == 0) {
                first = true;
            }
            //判断是否为数据包首包
            if (first) { //是首包
                //判断首包是否有0xFE开头
                if ((data[0] & 0xFF) != 0xFE) {   //无FE开头
                    return ReceiveDataEnum.DATA_RECEIVE_FIRST_NOFESTART;
                }
            } else {  //不为首包
                //非首包以0xFE开头且长度大于1，为包不合格；长度为1时按包尾处理
                if ((data[0] & 0xFF) == 0xFE && len > 1) {
                    return ReceiveDataEnum.DATA_RECEIVE_NOFIRST_FESTART;
                }
            }

            // 数据包末尾为 0xFE ,表示接收完成。否则，继续接收数据。
            if ((data[len - 1] & 0xFF) == 0xFE) {
                // The end test runs after the start test, so a first chunk that is only 0xFE
                // returns FINISHED at once, and so does a later lone 0xFE.
                return ReceiveDataEnum.DATA_RECEIVE_FINISHED;
            }
            return ReceiveDataEnum.DATA_RECEIVE_CONTINUE;
        }
        return ReceiveDataEnum.DATA_RECEIVE_EMPTY;
    }


    public static DataVerifyEnum verifyData(byte[] receiveDatas) {
        DataVerifyEnum verifyEnum = DataVerifyEnum.DATA_VERIFY_SUCCESS;
        int originItemCount = receiveDatas.length;
        // Frames under 24 bytes cannot hold the fixed fields and the CRC; the same limit is
        // applied again after reverse-escaping.
        if (originItemCount < 24) {
            //DATA_LENGTH_NOMATCH
            verifyEnum = DataVerifyEnum.DATA_LENGTH_NOMATCH;
            return verifyEnum;
        }
        byte[] originData = DataEscapeUtil.reverseEscape(receiveDatas, 1, originItemCount - 1);
        int originLen = originData.length;
        if (originLen < 24) {
            //DATA_LENGTH_NOMATCH
            verifyEnum = DataVerifyEnum.DATA_LENGTH_NOMATCH;
            return verifyEnum;
        }
        byte[] lengthBuffer = new byte[]{originData[1], originData[2]};
        // Raw size = head + length field + packageLength escaped bytes + tail, and the code
        // assumes each length byte equal to 0xFE or 0xFD grows by one when escaped, giving an
        // allowance of 4, 5 or 6. For example, packageLength 40 with plain length bytes needs a
        // 44-byte raw frame.
        short packageLength = ByteUtil.byte2short(lengthBuffer);
        // 长度字节含0xFE/0xFD时，转义后多占字节
        if (packageLength != (short) 0xFEFE &&
                packageLength != (short) 0xFEFD &&
                packageLength != (short) 0xFDFE &&
                packageLength != (short) 0xFDFD) {
            // Exactly one of the two length bytes is 0xFE or 0xFD, so the field took three raw
            // bytes.
            if (((originData[1] == (byte) 0xFE || (originData[1] == (byte) 0xFD)) && originData[2] != (byte) 0xFE && originData[2] != (byte) 0xFD) ||
                    ((originData[2] == (byte) 0xFE || (originData[2] == (byte) 0xFD)) && originData[1] != (byte) 0xFE && originData[1] != (byte) 0xFD)) {
                //DATA_LENGTH_NOMATCH
                if (originItemCount - 5 != packageLength) {
                    verifyEnum = DataVerifyEnum.DATA_LENGTH_NOMATCH;
                    return verifyEnum;
                }
            } else {
                //DATA_LENGTH_NOMATCH
                if (originItemCount - 4 != packageLength) {
                    verifyEnum = DataVerifyEnum.DATA_LENGTH_NOMATCH;
                    return verifyEnum;
                }
            }
        } else {
            //DATA_LENGTH_NOMATCH
            if (originItemCount - 6 != packageLength) {
                verifyEnum = DataVerifyEnum.DATA_LENGTH_NOMATCH;
                return verifyEnum;
            }
        }

        //crc校验
        byte[] crcBuffer = new byte[]{originData[originLen - 3], originData[originLen - 2]};
        short crcData = ByteUtil.byte2short(crcBuffer);
        // The CRC input runs from originData[3] to originData[originLen - 4], everything between
        // the length field and the CRC, which is the span getSendDataPackage hashes.
        int crcLen = originLen - 6;
        byte[] crcBytes = new byte[crcLen];
        for (int i = 0; i < crcLen; i++) {
            crcBytes[i] = originData[3 + i];
        }

        short crcCode = CRCUtil.crc16MODBUS(crcBytes);
        if (crcData != crcCode) {
            //DATA_CRC_NOMATCH
            verifyEnum = DataVerifyEnum.DATA_CRC_NOMATCH;
            return verifyEnum;
        }

        verifyEnum = DataVerifyEnum.DATA_VERIFY_SUCCESS;
        return verifyEnum;
    }
}
