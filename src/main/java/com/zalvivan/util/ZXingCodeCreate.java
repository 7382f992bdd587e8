/*
 * Both public methods pass the content, a format and a fixed size to encode. That method runs
 * ZXing's MultiFormatWriter with UTF-8 and a one-module margin, then copies the resulting
 * BitMatrix cell by cell into an ARGB_8888 bitmap. A null result means the writer refused the
 * content, so callers must check for it before printing.
 */
package com.zalvivan.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;
import java.util.Map;

/**
 * Renders barcodes as black-on-white bitmaps sized for the printhead; decodeBitmap takes at most
 * 255 rows, so both codes stay below that height. Returns null when the content cannot be encoded.
 */
public class ZXingCodeCreate {

    /**
     * Width is shared with the printhead row; the CODE 128 height and the square QR size keep both
     * codes within the row limit stated above.
     */
    private static final int ONE_D_WIDTH = 384;
    private static final int ONE_D_HEIGHT = 100;
    private static final int TWO_D_SIZE = 240;

    // CODE 128
    public static Bitmap createOneDCode(String content) {
        return encode(content, BarcodeFormat.CODE_128, ONE_D_WIDTH, ONE_D_HEIGHT);
    }

    // QR code
    public static Bitmap createTwoDCode(String content) {
        return encode(content, BarcodeFormat.QR_CODE, TWO_D_SIZE, TWO_D_SIZE);
    }

    private static Bitmap encode(String content, BarcodeFormat format, int width, int height) {
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        // The character-set hint lets text outside ASCII be encoded as UTF-8 bytes in the QR code.
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // A margin of 1 keeps only a one-module white border around the symbol instead of the
        // writer's wider default quiet zone.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(content, format, width, height, hints);
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        // The size is read back from the matrix because the writer can return more columns than
        // requested when the content needs them, and the pixel array must match the matrix.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Set modules become opaque black and unset ones opaque white, stored row by row
                // at y * w + x.
                pixels[y * w + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A stride of w matches that row-major layout, so each row starts w entries after the
        // previous one.
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
