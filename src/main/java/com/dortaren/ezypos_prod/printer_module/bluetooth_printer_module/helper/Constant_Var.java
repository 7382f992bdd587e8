/*
 * Holds printer command byte sequences for alignment, text size, inverted colour and the beeper,
 * two date formats, and a helper that estimates the characters per line for a paper width.
 */
package com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.helper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class Constant_Var {
    public static byte[] INIT = {27, 64};
    public static byte[] ALIGN_CENTER = {27, 97, 1};
    public static byte[] ALIGN_LEFT = {27, 97, 0};
    public static byte[] ALIGN_RIGHT = {27, 97, 2};

    /**
     * Both date formats are instance fields, so unlike the static commands they need a
     * Constant_Var object; the time format gives 12-hour time with an AM/PM marker.
     */
    public final DateFormat DATE_FORMAT_ONLY = new SimpleDateFormat("dd/MM/yyyy");

    public static byte[] TEXT_SIZE_NORMAL = {27, 33, 0x0}; //normal size
    public static byte[] TEXT_SIZE_LARGE = {27, 33, 0x30};

    public static byte[] INVERTED_COLOR_ON = {29, 66, 1};

    public static byte[] BEEPER = {27, 66, 5, 5}; //beeping
    public final DateFormat DATE_FORMAT_TIME = new SimpleDateFormat("hh:mm:ss aa");

    /**
     * Example: paperWidth 58 gives 58 * 203 = 11774, divided by 30.6 and truncated to 384 dots,
     * then 384 / 12 = 32 characters.
     */
    public static int getCalcMaxChar(int paperWidth) {
        final int DPI_203 = 203;
        int dotsPerLine = (int) (paperWidth * DPI_203 / 30.6);
        final int DOTS_PER_CHAR_DATA = 12; // dots taken by one printed character
        return dotsPerLine / DOTS_PER_CHAR_DATA;
    }
}
