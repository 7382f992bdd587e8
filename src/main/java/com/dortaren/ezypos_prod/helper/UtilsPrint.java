/*
 * Stateless text helpers for fixed-width receipt printing. They center text, pad strings to a
 * width, count the spaces that push a second value to the line end, and build a header block from
 * MdlCashierInfo. They also encode text to bytes and estimate characters per line from paper
 * width. The default width is the 32-character constant, which createdSpace uses implicitly.
 */
package com.dortaren.ezypos_prod.helper;

import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class UtilsPrint {

    private static final String TAG = "UtilsPrint";


    /**
     * 32 characters per line; createdSpace uses it through ttlCharInReceipt, and the other width
     * helpers take the width as a parameter.
     */
    public static final int TOTAL_CHAR_IN_RECEIPT_STANDARD_WIFI_PRINTER = 32;
    private static final int ttlCharInReceipt = TOTAL_CHAR_IN_RECEIPT_STANDARD_WIFI_PRINTER; //32

    private static final DateFormat DATE_FORMAT_ONLY = new SimpleDateFormat("dd/MM/yyyy");
    private static final DateFormat DATE_FORMAT_TIME = new SimpleDateFormat("hh:mm:ss aa");

    public static byte[] convertToByteArray(String val) throws UnsupportedEncodingException {
        // Encodes in GB2312; per String.getBytes, characters the charset cannot map become its
        // replacement bytes instead of causing an error.
        return val.getBytes("GB2312");
    }


    public static byte[] convertToByteArray(String val, String charset) throws UnsupportedEncodingException {
        return val.getBytes(charset);
    }


    /**
     * Newlines are dropped first. Leftover width is split with the odd column on the right, so
     * "ABC" at width 8 with "-" gives "--ABC---". Text wider than width gives a negative count,
     * the loops do not run, and the text is returned unpadded. A multi-character specialChar
     * repeats whole, which makes the line wider than width.
     */
    public static String createCenterText(String txtToCenter, int width, String specialChar) {
        String s = txtToCenter.replace("\n", "");

        int qntSpaceBlank = width - s.length();

        int qtdSpaceLeft;
        int qtdSpaceRight;
        if (qntSpaceBlank % 2 == 0) {
            qtdSpaceLeft = qntSpaceBlank / 2;
            qtdSpaceRight = qntSpaceBlank / 2;
        } else {
            qtdSpaceLeft = (qntSpaceBlank / 2);
            qtdSpaceRight = (qntSpaceBlank / 2) + 1;
        }

        // Math.max keeps a negative count from reaching the StringBuilder constructor, which would
        // throw.
        StringBuilder spaceBlankLeft = new StringBuilder(Math.max(0, qtdSpaceLeft));
        StringBuilder spaceBlankRight = new StringBuilder(Math.max(0, qtdSpaceRight));

        for (int i = 1; i <= qtdSpaceLeft; i++) {
            spaceBlankLeft.append(specialChar);
        }
        for (int i = 1; i <= qtdSpaceRight; i++) {
            spaceBlankRight.append(specialChar);
        }

        return spaceBlankLeft + s + spaceBlankRight;
    }

    /**
     * Merchant and outlet names are always printed. The registration id and its trailing blank
     * line appear only when the id is non-empty, and each of the five header lines gets a newline
     * only when it is non-empty. TEL and FAX lines are always printed, even with empty values.
     */
    public static String createHeaderReceipt(MdlCashierInfo cashierInfo) {
        StringBuilder sbPrint = new StringBuilder();
        sbPrint.append(cashierInfo.getMerchantName());
        sbPrint.append("\n");
        sbPrint.append(cashierInfo.getOutletName());
        sbPrint.append("\n");

        if (cashierInfo.getBusinessRegisterId().length() > 0) {
            sbPrint.append(cashierInfo.getBusinessRegisterId());
            sbPrint.append("\n");
            sbPrint.append("\n");
        }

        sbPrint.append(cashierInfo.getHeaderReceipt1());
        if (!cashierInfo.getHeaderReceipt1().equals("")) {
            sbPrint.append("\n");
        }
        sbPrint.append(cashierInfo.getHeaderReceipt2());
        if (!cashierInfo.getHeaderReceipt2().equals("")) {
            sbPrint.append("\n");
        }
        sbPrint.append(cashierInfo.getHeaderReceipt3());
        if (!cashierInfo.getHeaderReceipt3().equals("")) {
            sbPrint.append("\n");
        }
        sbPrint.append(cashierInfo.getHeaderReceipt4());
        if (!cashierInfo.getHeaderReceipt4().equals("")) {
            sbPrint.append("\n");
        }
        sbPrint.append(cashierInfo.getHeaderReceipt5());
        if (!cashierInfo.getHeaderReceipt5().equals("")) {
            sbPrint.append("\n");
        }

        sbPrint.append("TEL:").append(cashierInfo.getOutletTel());
        sbPrint.append("\n");

        sbPrint.append("FAX:").append(cashierInfo.getOutletFax());
        sbPrint.append("\n");

        return sbPrint.toString();
    }

    /**
     * add char to val to make the String as long as TOTAL_CHAR
     *
     * @param val        value yang perlu di tambah char
     * @param char_      char to add, if u wanna add space u can just put ' '
     * @param TOTAL_CHAR target length of the result
     * @return return the new string padded with char_
     */
    public static String addCharToFillSpace(String val, char char_, int TOTAL_CHAR) {

        // The pad count comes from Utils.countTextInUniCode rather than val.length(); when that
        // count reaches TOTAL_CHAR or more, val is returned unchanged.
        StringBuilder sb = new StringBuilder();

        sb.append(val);

        int length = TOTAL_CHAR - Utils.countTextInUniCode(val);
        for (int i = 0; i < length; i++) {
            sb.append(char_);
        }

        return sb.toString();
    }

    public static String createdSpace(String val1, String val2) {
        StringBuilder sb = new StringBuilder();
        // With "Total" and "12.00", that is 32 - 10 = 22 spaces, so the joined line is exactly 32
        // characters; a negative count yields an empty string.
        int countSpace = ttlCharInReceipt - (val1.length() + val2.length());
        for (int i = 0; i < countSpace; i++) {
            sb.append(" ");
        }
        return sb.toString();
    }

    public static String createdSpaceWithTtlChar(String val1, String val2, int ttlChar) {
        StringBuilder sb = new StringBuilder();
        // Same as createdSpace, but with the caller's width instead of the fixed 32.
        int countSpace = ttlChar - (val1.length() + val2.length());
        for (int i = 0; i < countSpace; i++) {
            sb.append(" ");
        }
        return sb.toString();
    }

    public static int countSpaceInBetween(String val1, String val2, int totalCharInReceipt) {
        int v = val1.length() + val2.length();
        // Unlike the builders above, this can return a negative number when the two values exceed
        // the width.
        return totalCharInReceipt - v;
    }


    /**
     * Example: 58 mm gives 58 * 203 = 11774, then / 30.6 = 384 after truncation, then / 12 = 32
     * characters. 80 mm gives 530 px and 44 characters.
     */
    public static int calcBluetoothPrinterMaxChar(int widthInMM) {
        int dpi = 203;     //device specific

        // approximate printable width in pixels for the given paper width
        int width = (int) (widthInMM * dpi / 30.6);

        // 12 pixels per character
        return width / 12;
    }


}
