package com.dortaren.ezypos_prod.printer_module2.wifi.helper;

/**
 * ESC/POS command constants for the Wi-Fi printer path.
 */
public final class EscWifiPrinterConstant {

    /** ESC @ — initialize printer + clear buffer. */
    public static byte[] INIT = {0x1B, 0x40};

    /** ESC B n m — internal buzzer. */
    public static byte[] BEEPER = {0x1B, 0x42, 0x05, 0x05};

    /** ESC a 1 — center alignment. */
    public static byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01};

    /** ESC a 0 — left alignment. */
    public static byte[] ALIGN_LEFT = {0x1B, 0x61, 0x00};

    /** ESC a 2 — right alignment. */
    public static byte[] ALIGN_RIGHT = {0x1B, 0x61, 0x02};

    /** ESC ! 0x00 — normal text. */
    public static byte[] TEXT_SIZE_NORMAL = {0x1B, 0x21, 0x00};

    /** ESC ! 0x30 — large double-height + double-width. */
    public static byte[] TEXT_SIZE_LARGE = {0x1B, 0x21, 0x30};

    /** ESC ! 0x10 — double-height for compact headings. */
    public static byte[] TEXT_BOLD_SIZE_LARGE = {0x1B, 0x21, 0x10};

    /** GS B — inverted color on. */
    public static byte[] INVERTED_COLOR_ON = {0x1D, 0x42, 0x01};

    /** ESC t 0 — code page 0 (default). */
    public static byte[] SET_DEFAULT_ENCODING = {0x1B, 0x74, 0x00};

    /** ESC t 3 — code page 3. */
    public static byte[] SET_CHINESE_ENCODING = {0x1B, 0x74, 0x03};

    /** Receipt width in big-font characters. */
    public static int DEFAULT_TOTAL_BIG_CHAR_IN_RECEIPT = 24;

    /** Receipt width in regular small-font characters. */
    public static int DEFAULT_TOTAL_CHAR_IN_RECEIPT = 42;

    /**
     * Fields here are public, mutable and non-final; callers sharing these arrays see any change
     * made to them.
     */
    public static byte[] LINE_FEED = {0x0A};

}
