package com.alibaba.lindorm.client.core.utils;

/**
 * Hexadecimal forms of byte arrays.
 */
public final class Hex {

    private static final char[] LOWER_DIGITS = "0123456789abcdef".toCharArray();

    private static final char[] UPPER_DIGITS = "0123456789ABCDEF".toCharArray();

    private Hex() {
    }

    /**
     * @return two lowercase hex digits per byte, for example "0a1f"; "null" for null
     */
    public static String encodeHexString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[2 * i] = LOWER_DIGITS[(bytes[i] >> 4) & 0x0F];
            chars[2 * i + 1] = LOWER_DIGITS[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    /**
     * @return each byte as "\x" and two uppercase hex digits, for example "\x5E\x26" (the form
     *         Bytes.toBytesBinary reads); "null" for null
     */
    public static String encodeHexString2(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 4);
        for (byte b : bytes) {
            sb.append("\\x").append(UPPER_DIGITS[(b >> 4) & 0x0F]).append(UPPER_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }
}
