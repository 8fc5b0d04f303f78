package com.altatec.bluetooth.le;

public final class StringUtils {
    /**
     * The bytes as two-digit hex separated by spaces, e.g. {0x0a, 0xff} gives "0a ff".
     */
    public static String bytesToHexWithSpace(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            if (hex.length() > 0) {
                hex.append(' ');
            }
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }
}
