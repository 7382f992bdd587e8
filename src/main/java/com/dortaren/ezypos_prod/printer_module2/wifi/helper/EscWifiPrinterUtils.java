package com.dortaren.ezypos_prod.printer_module2.wifi.helper;

/**
 * ESC/POS layout helpers.
 */
public final class EscWifiPrinterUtils {

    /** Joins two words, padding with spaces between them up to the big-font receipt width. */
    public static String createdSpaceWithWord(String val1, String val2) {
        StringBuilder sb = new StringBuilder();
        sb.append(val1);
        // Width 24 minus both lengths, e.g. "Total" and "9.90": 24 - 9 = 15 spaces. If the words
        // exceed 24 characters together the count is negative, no spaces are added and the words
        // touch. Null arguments throw NullPointerException.
        final int countSpace = EscWifiPrinterConstant.DEFAULT_TOTAL_BIG_CHAR_IN_RECEIPT
                - (val1.length() + val2.length());
        for (int i = 0; i < countSpace; i++) {
            sb.append(" ");
        }
        sb.append(val2);
        return sb.toString();
    }

}
