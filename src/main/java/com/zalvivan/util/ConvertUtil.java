/*
 * The two methods chain: the hex strings made by binaryListToHexStringList can be passed to
 * hexList2Byte, which joins every row before decoding, so the resulting byte array keeps no row
 * boundaries.
 */
package com.zalvivan.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversions for the raster image command: rows of '0'/'1' characters to hex strings, and hex
 * strings to the bytes sent to the printer.
 */
public class ConvertUtil {

    /**
     * Each binary string (a whole number of bytes long) becomes a hex string, two digits per byte.
     */
    public static List<String> binaryListToHexStringList(List<String> list) {
        List<String> hexList = new ArrayList<String>();
        for (String binaryStr : list) {
            StringBuilder sb = new StringBuilder();
            // Only full 8-character groups are read, so a trailing partial group is dropped;
            // "0000000111111111" gives "01FF", and a 12-character row gives one byte.
            for (int i = 0; i + 8 <= binaryStr.length(); i += 8) {
                int value = Integer.parseInt(binaryStr.substring(i, i + 8), 2);
                sb.append(String.format("%02X", value));
            }
            hexList.add(sb.toString());
        }
        return hexList;
    }

    /**
     * Joins the hex strings and decodes them, two digits per byte.
     */
    public static byte[] hexList2Byte(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String hexStr : list) {
            sb.append(hexStr);
        }
        String hex = sb.toString();
        // The length is halved with integer division, so an odd final hex digit is ignored.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Values 128 to 255 wrap to negative bytes under the cast, so "FF" becomes -1 with the
            // same bit pattern.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
