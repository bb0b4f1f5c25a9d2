/*
 * Renders bytes as hex text and joins two bytes into a 16-bit value.
 */
package com.ixreno.api;

public class DataUtil {

    /**
     * Space-separated upper-case hex, e.g. "FE 00 12"; "null" for a null array.
     */
    public static String byteArrayToHex(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // Masking keeps byte -2 printing as FE, not FFFFFFFE.
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    public static short buildUint16(byte hi, byte lo) {
        // hi 0x12 and lo 0x34 give 0x1234; hi above 0x7F gives a negative short.
        return (short) (((hi & 0xFF) << 8) | (lo & 0xFF));
    }
}
