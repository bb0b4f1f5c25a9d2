/*
 * Converts between byte arrays and ints, shorts, bit arrays and hex strings, and cuts or reverses
 * arrays. Multi-byte values are read and written most significant byte first; the optional
 * reversal in byte2Int and byte2short is how little-endian input is handled. Every method is
 * static and stateless, and each returns a new array or string rather than changing its input.
 */
package com.zenvedex.utils;

public class ByteUtil {

    /**
     * 将byte转换成int 默认{72,45,56,84} 这种4个字节转换成int 不考虑大小端问题
     *
     * @param descByte
     * @return
     */
    public static int byte2Int(byte[] descByte) {
        return byte2Int(descByte, false);
    }

    /**
     * 将byte转换成int 默认{72,45,56,84} 这种4个字节转换成int 注意需要根据大小端 反转字节顺序。
     * @param descByte
     * @param isReversed true时反向链接产生值
     * @return
     */
    public static int byte2Int(byte[] descByte, boolean isReversed) {
        int res = 0;
        byte[] tempArr = new byte[descByte.length];
        if (isReversed) {
            for (int k = 0; k < tempArr.length; k++) {
                tempArr[k] = descByte[tempArr.length - 1 - k];
            }
            descByte = tempArr;
        }

        for(int i = 0; i < descByte.length; i++){
            // The 0xff mask stops a negative byte from sign-extending into the higher bytes.
            res += (descByte[i]&0xff)<<((3-i)*8);
        }
        return  res;
    }

    public static short byte2short(byte[] descByte) {
        return byte2short(descByte, false);
    }

    /**
     * Two-byte big-endian read; the compound += narrows back to short, so {0xFF,0xFE} yields
     * 0xFFFE, which is -2.
     */
    public static short byte2short(byte[] descByte, boolean isReversed) {
        short res = 0;
        byte[] tempArr = new byte[descByte.length];
        if (isReversed) {
            for (int k = 0; k < tempArr.length; k++) {
                tempArr[k] = descByte[tempArr.length - 1 - k];
            }
            descByte = tempArr;
        }

        for(int i = 0; i < descByte.length; i++){
            res += (descByte[i]&0xff)<<((1-i)*8);
        }
        return  res;
    }

    /**
     * 反转字节
     *
     * @param src 反转源字节
     * @return 反转后的字节
     */
    public static byte[] reserveBytes(byte[] src) {
        byte[] res = new byte[src.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = src[res.length - 1 - i];
        }
        return res;
    }

    /**
     * Lowercase, two digits per byte, with a space between bytes when toPrint is set: {0x0A,0xFF}
     * gives "0aff" or "0a ff". Null or empty input gives "".
     */
    public static String bytesArray2HexString(byte[] bytes, boolean toPrint) {
        String result = "";

        if (null == bytes || bytes.length == 0) {
            return result;
        }

        StringBuilder strBuilder = new StringBuilder(bytes.length);
        String temp = "";
        for (int i = 0; i < bytes.length; i++) {
            // Formatter prints a negative Byte as its unsigned 8-bit value, so -1 becomes "ff"
            // rather than a longer string.
            temp = String.format("%02x", bytes[i]);
            strBuilder.append(temp);
            // 方便打印查看 此处不需要else
            if (toPrint && i < bytes.length - 1) {
                strBuilder.append(' ');
            }
        }

        return strBuilder.toString();
    }

    /**
     * 一个字节转换成二进制bit数组  0xFF::{1, 1, 1, 1, 1, 1, 1, 1,}  字节转成
     *
     * @param b
     * @return
     */
    public static byte[] byteToBitArray(byte b) {

        byte[] array = new byte[8];
        for (int i = array.length - 1; i >= 0; i--) {
            array[i] = (byte) (b & 1);
            b = (byte) (b >> 1);
        }
        return array;
    }

    /**
     * 通过二进制转换成byte
     *
     * @param b
     * @return
     */
    public static byte bitArrayToByte(byte[] b) {
        StringBuffer buf = new StringBuffer();
        for (byte element : b) {
            buf.append(element);
        }
        int rst = Integer.parseInt(buf.toString(), 2);
        rst = b[0] == 1 ? rst - 256 : rst;    // 补码
        return (byte) rst;
    }

    //将十六进制的字符串转成字节的数组
    public static byte[] hexStringToBytes(String hexString) {
        int length = hexString.length() / 2;
        byte[] result = new byte[length];
        char[] hexChars = hexString.toUpperCase().toCharArray();
        int d = 0;
        for (int i = 0; i < length; i++) {
            d = toByte(hexChars[2 * i]) << 4 | toByte(hexChars[2 * i + 1]);
            result[i] = (byte) d;
        }
        return result;
    }

    // 将单个十六进制的字符转成字节
    public static byte singlehexStringToByte(String hexByteString) {
        char[] hexChar = hexByteString.toUpperCase().toCharArray();
        int result = toByte(hexChar[0]) << 4 | toByte(hexChar[1]);
        return (byte) result;
    }


    /**
     * Gives the digit value 0 to 15 for an uppercase hex character, which is why callers uppercase
     * first.
     */
    private static byte toByte(char c) {
        byte b = (byte) "0123456789ABCDEF".indexOf(c);
        return b;
    }

    //字节数组转十六进制字符串
    public static String bytesToHexString(byte src[]) {
        StringBuffer stringBuffer = new StringBuffer(src.length);  //需转成十六进制数据
        String Temp;
        for (int i = 0; i < src.length; i++) {
            Temp = Integer.toHexString(src[i] & 0xFF);
            if (Temp.length() < 2)
                stringBuffer.append(0);
            stringBuffer.append(Temp.toUpperCase());
        }
        return stringBuffer.toString();
    }

    //字节的每一个转换成hex的字符 绝不空格 如： 0x33 -----》33
    public static String bytesToSingleHexString(byte src[]) {
        StringBuffer stringBuffer = new StringBuffer(src.length);  //需转成十六进制数据
        String Temp;
        for (int i = 0; i < src.length; i++) {
            Temp = Integer.toHexString(src[i] & 0xFF);
            stringBuffer.append(Temp.toUpperCase());
        }
        return stringBuffer.toString();
    }

    // 字节转成小写的16进制字符串
    public static String bytesToHexLowerString(byte src[]) {
        return bytesToHexString(src).toLowerCase();
    }

    // 单个字节-->二进制(binary)
    // 二进制(binary)-->十六进制字符串
    public static String byteToHexString(byte b) {
        String str = "";
        str = Integer.toHexString(b & 0xFF);
        if (str.length() == 1) {
            str = '0' + str;
        }
        return str.toUpperCase();
    }

    // 单个字节-->二进制(binary)
    // 二进制(binary)-->十六进制字符串
    public static String byteToHexLowerString(byte b) {
        return byteToHexString(b).toLowerCase();
    }

    /**
     * Takes an ASCII character code and returns its hex value. The +32 match also accepts
     * lowercase a to f. When no table entry matches, it returns 16.
     */
    public static int hexStringToInt(byte b) {
        int hexBase = 16;
        byte[] hex = {'0', '1', '2', '3', '4', '5',
                '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        int value = -1;
        for (int i = 0; i < hex.length; i++) {
            if (b == hex[i] || b == (hex[i] + 32)) {
                value = i;
                break;
            }
        }
        // 非十六进制字符时返回16
        if (value < 0) {
            return hexBase;
        }
        if (value < 0 || value >= hexBase) {
            ArrayIndexOutOfBoundsException e = new ArrayIndexOutOfBoundsException();
            throw e;
        }
        return value;
    }

    /**
     * Copies count bytes starting at begin. Null input, a negative argument or a range past the
     * end gives an empty array rather than an exception. With a 5-byte source, begin 3 and count 2
     * return bytes 3 and 4, while count 3 returns empty.
     */
    public static byte[] subBytes(byte[] src, int begin, int count) {
        if (src == null) {
            return new byte[0];
        }

        if (begin < 0 || count < 0) {
            return new byte[0];
        }

        int cutEnd = begin + count;

        if (cutEnd > src.length) {
            return new byte[0];
        }

        byte[] bs = new byte[count];
        for (int i = 0; i < count; i++) {
            bs[i] = src[begin + i];
        }
        return bs;
    }

    /**
     * Big-endian: 0x12345678 becomes {0x12,0x34,0x56,0x78}; offsets run 24, 16, 8, 0.
     */
    public static byte[] int2bytes(int num) {
        byte[] byteNum = new byte[4];
        for (int ix = 0; ix < 4; ++ix) {
            int offset = 32 - (ix + 1) * 8;
            byteNum[ix] = (byte) ((num >> offset) & 0xff);
        }
        return byteNum;
    }

    /**
     * The short is widened to int and sign-extended before shifting, but the 0xff mask keeps only
     * the wanted byte, so -2 becomes {0xFF,0xFE}.
     */
    public static byte[] short2bytes(short num) {
        byte[] byteNum = new byte[2];
        for (int ix = 0; ix < 2; ++ix) {
            int offset = 16 - (ix + 1) * 8;
            byteNum[ix] = (byte) ((num >> offset) & 0xff);
        }
        return byteNum;
    }

}
