// Stand-in for FastBle's HexUtil: hex text to bytes and back.
package com.clj.fastble.utils;

public class HexUtil {
    private static final char[] LOWER = "0123456789abcdef".toCharArray();
    private static final char[] UPPER = "0123456789ABCDEF".toCharArray();

    public static char[] encodeHex(byte[] data, boolean toLowerCase) {
        char[] digits = toLowerCase ? LOWER : UPPER;
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = digits[(data[i] >> 4) & 0xF];
            out[2 * i + 1] = digits[data[i] & 0xF];
        }
        return out;
    }

    public static byte[] hexStringToBytes(String hex) {
        if (hex == null || hex.isEmpty()) return null;
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // A non-hex digit throws NumberFormatException here; FastBle's HexUtil maps it without
            // throwing.
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
