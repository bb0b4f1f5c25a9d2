/*
 * Applies and undoes the byte-stuffing scheme described below, but only inside a window of the
 * packet, so headers or trailers outside it stay untouched. Both methods build the result in a
 * list and copy it to a new array, as the output length differs from the input. Offsets always
 * refer to positions in the input array.
 */
package com.zenvedex.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据转义工具
 * 接收：数据包指定范围内的字节应用转义规则，即如果遇到0xFD 0x01 替换为0xFE
 * 遇到0xFD 0x00 还原为0xFD
 * 发送：数据包指定范围内的字节应用编码规则，即如果遇到0xFE，编码为0xFD 0x01
 * 遇到0xFD 编码为0xFD 0x00
 */
public class DataEscapeUtil {

    /**
     * 发送是转义处理
     * @param src 源数据
     * @param offset 偏移
     * @param encodeNum 编码长度
     * @return
     */
    public static byte[] escape(byte[] src, int offset, int encodeNum) {
        List<Byte> resultList = new ArrayList<>();
        // k tracks where the current input byte sits in the growing list, so set(k) rewrites it
        // after earlier bytes were expanded.
        for (int i = 0, k = 0; i < src.length; i++, k++) {
            byte currentValue = src[i];
            resultList.add(currentValue);

            // 比对数据
            if (i < offset || i >= offset + encodeNum) {
                continue;
            }
            Byte b1 = new Byte((byte) 0xFE);
            Byte b2 = new Byte((byte) 0xFD);
            if (currentValue == b1.byteValue()) {
                resultList.set(k, (byte) 0xFD);
                byte current = (byte) 0x01;
                resultList.add(current);
                k++;
            } else if (currentValue == b2.byteValue()) {
                byte current = (byte) 0x00;
                resultList.add(current);
                k++;
            }
        }

        byte[] newDst = new byte[resultList.size()];
        for (int i = 0; i < newDst.length; i++) {
            newDst[i] = resultList.get(i);
        }
        return newDst;
    }

    /**
     * 接收是逆转义处理
     * @param src 源数据
     * @param offset 偏移量
     * @param encodeNum 编码数据源的长度
     * @return
     */
    public static byte[] reverseEscape(byte[] src, int offset, int encodeNum){
        List<Byte> resultList = new ArrayList<>();
        for(int i = 0; i < src.length; ){
            byte values = src[i];
            // 需要转换的数复制
            if (!(i >= offset && i < offset + encodeNum - 1)) {
                resultList.add(values);
                i++;
                continue;
            }

            Byte b2 = new Byte((byte) 0xFD);
            if (values == b2.byteValue()) {
                // A 0xFD followed by anything other than 0x01 is kept as 0xFD; both bytes of the
                // pair are consumed either way.
                if (src[i + 1] == (byte)0x01) {
                    resultList.add((byte)0xFE);
                } else {
                    resultList.add(values);
                }
                i += 2;
                continue;
            }

            resultList.add(values);

            i++;
        }

        byte[] newDst = new byte[resultList.size()];
        for (int i = 0; i < newDst.length; i++) {
            newDst[i] = resultList.get(i);
        }
        return newDst;
    }
}
