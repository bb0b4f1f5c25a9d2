/*
 * Transforms each byte on its own with the first four key bytes, so the output has the same length
 * as the input.
 */
package com.zenvedex.utils;

/**
 * 数据加密算法
 */
public class EncodeUtil {

    /**
     * 加密数据
     *
     * @param val 源数据
     * @param key 至少4个字节长度的秘钥
     * @return
     */
    public static byte[] encodeData(byte[] val, byte[] key) {
        if (val == null || val.length <= 0 || key == null || key.length < 4) {
            return new byte[0];
        }

        byte[] dest = new byte[val.length];

        for (int i = 0; i < val.length; i++) {
            int firstOp = (val[i] ^ key[0]) + key[1] - key[2];
            dest[i] = (byte) ~(key[3] ^ firstOp);
        }

        return dest;
    }
}
