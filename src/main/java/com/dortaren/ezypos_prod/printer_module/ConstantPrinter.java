package com.dortaren.ezypos_prod.printer_module;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;

/**
 * General class for storing printing functionality (ESC/POS commands and image helpers)
 */
public final class ConstantPrinter {

    //--------------------------------------------------------------------------
    // Free constant
    //--------------------------------------------------------------------------

    /**
     * Char limit on one line text
     */
    public static final int TOTAL_CHAR_LIMIT = 32;


    /**
     * Escape special char , for printing usage
     */
    public static final char
            ESC_CHAR = (char) 0x1B,
            GS = 0x1D;

    //--------------------------------------------------------------------------
    // ESC command
    //--------------------------------------------------------------------------

    public static final byte[]

    /**
     * Center align
     */
    ALIGN_CENTER = {0x1B, 0x61, 0x01},

    /**
     * Left align
     */
    ALIGN_LEFT = {0x1B, 0x61, 0x00},

    /**
     * Right align
     */
    ALIGN_RIGHT = {0x1B, 0x61, 0x02},

    /**
     * Change to normal text size
     */
    TEXT_SIZE_NORMAL = {0x1B, 0x21, 0x00},

    /**
     * Change to big text size
     */
    TEXT_SIZE_LARGE = {0x1B, 0x21, 0x30},

    /**
     * Turn inverted color on
     */
    INVERTED_COLOR_ON = {0x1D, 0x42, 0x01},

    /**
     * Select default character code table
     */
    SET_DEFAULT_ENCODING = {0x1B, 0x74, 0x00},

    /**
     * Select character code table used for chinese
     */
    SET_CHINESE_ENCODING = {0x1B, 0x74, 0x03},

    /**
     * Image mode for rendering image
     */
    SELECT_BIT_IMAGE_MODE = {0x1B, 0x2A, 0x21},

    /**
     * Set line space
     */
    SET_LINE_SPACE_24 = {0x1B, 0x33, 0x18},

    /**
     * Set line space
     */
    SET_LINE_SPACE_30 = {0x1B, 0x33, 0x1E},

    /**
     * Set line feed
     */
    LINE_FEED = {0x0A};

    /**
     * Reset printer
     */
    private static final byte[] RESET_PRINTER = {ESC_CHAR, '@'};

    /**
     * These arrays are public and mutable, so a caller that writes into one changes it for every
     * later print.
     */
    public static final byte[]

    /**
     * Paper cut command
     */
    CUT_PAPER = {0x1D, 0x56, 0x00},

    /**
     * Beeper command
     */
    BEEPER = {0x1B, 0x42, 0x05, 0x05},

    /**
     * Initialize printer
     */
    INIT = {0x1B, 0x40};

    //--------------------------------------------------------------------------
    // Thermal printer configuration command
    //--------------------------------------------------------------------------

    /**
     * Scales the bitmap to the given width, keeping its aspect ratio
     */
    public static Bitmap resizeBitmap(Bitmap incomingBmp, int new_width) {
        // get current size of bitmap
        int incomingBmpWidth = incomingBmp.getWidth();
        int incomingBmpHeight = incomingBmp.getHeight();

        // Height over width as float; a zero-width bitmap would divide by zero and give infinity
        // or NaN.
        float incomingRatio = (float) incomingBmpHeight/incomingBmpWidth;

        //new width specified
        int new_height = Math.round(new_width * incomingRatio);

        // Filtering is off, which keeps edges hard for the one-bit dot conversion. Example:
        // 400x200 resized to 384 gives ratio 0.5 and height 192.
        return Bitmap.createScaledBitmap(incomingBmp, new_width, new_height, false);
    }

    /**
     * Returns the bitmap's pixels as [row][column]
     */
    public static int[][] getPixels(Bitmap imgPath) {
        Bitmap bitmap = imgPath;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Indexed [row][column], the reverse of getPixel(x, y); printImage and recollectSlice
        // depend on this order.
        int[][] pixelsGrid = new int[height][width];
        for(int i = 0; i < height; i++) {
            for(int j = 0; j < width; j++) {
                int pixel = bitmap.getPixel(j, i);
                pixelsGrid[i][j] = pixel;
            }
        }
        return pixelsGrid;
    }

    /**
     * Method for printing image
     */
    public static void printImage(int[][] image, OutputStream outputStream) throws IOException {
        // Line spacing of 24 dots matches the 24-dot band height, so bands join with no gap
        // between them.
        outputStream.write(SET_LINE_SPACE_24);
        // Each pass prints one band of 24 rows. A 50-row image gives bands at y = 0, 24 and 48.
        for (int y = 0; y < image.length; y += 24) {
            outputStream.write(SELECT_BIT_IMAGE_MODE);
            // Width goes out as a little-endian 16-bit dot count. Example: 384 becomes 0x80, 0x01.
            outputStream.write(new byte[]{(byte) (0x00ff & image[y].length), (byte) ((0xff00 & image[y].length) >> 8)});
            for (int x = 0; x < image[y].length; x++) {
                // Three bytes per column; the band holds width times 3 bytes after the header.
                outputStream.write(recollectSlice(y, x, image));
            }
            outputStream.write(LINE_FEED);
        }
        // Resetting after the image returns line spacing and modes to their defaults.
        outputStream.write(RESET_PRINTER);
    }

    /**
     * Packs a 24-dot vertical column starting at row y into three bytes
     */
    static byte[] recollectSlice(int y, int x, int[][] img) {
        byte[] slices = {0, 0, 0};
        // Three 8-row groups make a 24-dot column: i=0 covers rows y..y+7, i=1 covers y+8..y+15,
        // i=2 covers y+16..y+23.
        for (int yy = y, i = 0; yy < y + 24 && i < 3; yy += 8, i++) {
            byte slice = 0;
            for (int b = 0; b < 8; b++) {
                int yyy = yy + b;
                // Rows past the bottom of the image stay 0, so the last band is padded with blank
                // dots.
                if (yyy >= img.length) {
                    continue;
                }
                int col = img[yyy][x];
                boolean v = shouldPrintColor(col);
                // The top row of each group is the high bit (bit 7).
                slice |= (byte) ((v ? 1 : 0) << (7 - b));
            }
            slices[i] = slice;
        }
        return slices;
    }

    /**
     * True for opaque pixels darker than the luminance threshold
     */
    static boolean shouldPrintColor(int col) {
        final int threshold = 127;
        int a, r, g, b, luminance;
        a = (col >> 24) & 0xff;
        // Any pixel that is not fully opaque counts as blank paper.
        if (a != 0xff) {// Ignore transparencies
            return false;
        }
        r = (col >> 16) & 0xff;
        g = (col >> 8) & 0xff;
        b = col & 0xff;

        // Weighted luminance from 0 to 255. Example: pure red gives 0.299*255 = 76, which is below
        // 127 and prints.
        luminance = (int) (0.299 * r + 0.587 * g + 0.114 * b);

        return luminance < threshold;
    }
}
