/*
 * Computes MD5 digests of a file or a byte array and returns each as a 32-character lowercase hex
 * string. The two methods share the same hex formatting.
 */
package com.zenvedex.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptUtil {

    /**
     * 获取文件的MD5
     *
     * @param fileName
     * @return
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    public static String getFileMD5(String fileName) throws NoSuchAlgorithmException, IOException {
        StringBuffer result = new StringBuffer();
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] dataBytes = new byte[1024];
        int nread = 0;
        try (InputStream fis = new FileInputStream(new File(fileName))) {
            while ((nread = fis.read(dataBytes)) != -1) {
                md5.update(dataBytes, 0, nread);
            }
        }
        byte[] mdBytes = md5.digest();
        for (int i = 0; i < mdBytes.length; i++) {
            // Adding 0x100 forces three hex digits and substring drops the leading 1, which
            // zero-pads every byte: 0x0A becomes "10a" and then "0a".
            result.append(Integer.toString((mdBytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        return result.toString().toLowerCase();
    }

    /**
     * 通过字节数据获取md5
     *
     * @param data 数据
     * @return
     * @throws NoSuchAlgorithmException
     */
    public static String getDataMD5(byte[] data) throws NoSuchAlgorithmException {

        StringBuffer result = new StringBuffer();
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(data);
        byte[] mdBytes = md5.digest();
        for (int i = 0; i < mdBytes.length; i++) {
            result.append(Integer.toString((mdBytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        return result.toString().toLowerCase();
    }
}
