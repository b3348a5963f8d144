/*
 * Writes the bytes from offset to offset+length-1 as two uppercase hex digits each, so {0x0A,
 * 0xFF} gives "0AFF".
 */
package com.mividex.driver.util;

public class BytesUtil {
    public static String bytesToHexString(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }
}
