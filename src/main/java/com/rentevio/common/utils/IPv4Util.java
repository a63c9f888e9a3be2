/*
 * Converts dotted IPv4 text to an int and back, rejecting input without four parts or with a part
 * outside 0..255.
 */
package com.rentevio.common.utils;

/**
 * IPv4地址与32位整型互转。第一段在低字节(与WifiInfo.getIpAddress()相同)，
 * 如"192.168.1.5"的低8位为192。
 */
public class IPv4Util {

    public static int ipToInt(String ip) {
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("Invalid IPv4 address: " + ip);
        }
        int v = 0;
        for (int i = 0; i < 4; i++) {
            // A non-numeric part throws NumberFormatException, itself an IllegalArgumentException.
            int b = Integer.parseInt(parts[i]);
            if (b < 0 || b > 255) {
                throw new IllegalArgumentException("Invalid IPv4 address: " + ip);
            }
            v |= b << (8 * i);
        }
        return v;
    }

    public static String intToIp(int ip) {
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
    }
}
