/*
 * Packs text into a fixed-length ASCII byte field, cutting it off or padding it with zero bytes to
 * the requested length.
 */
package com.zenvedex.utils;

import java.nio.charset.Charset;

public class DataChangeUtil {
    /**
     * 数据转换 将文字转换成数字
     *
     * @param data   源字符串
     * @param length 要转成的长度
     * @return
     */
    public static byte[] changeData(String data, int length) {
        byte[] temp = new byte[length];  //临时存放

        for (int i = 0; i < length; i++) {
            temp[i] = 0x00;
        }

        if (data == null || data.length() == 0) {
            return temp;
        }

        byte[] src = data.getBytes(Charset.forName("US-ASCII"));
        if (src.length < length) {
            length = src.length;
        }

        for (int i = 0; i < length; i++) {
            temp[i] = src[i];
        }

        return temp;
    }
}
