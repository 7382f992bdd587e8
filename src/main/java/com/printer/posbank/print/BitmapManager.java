/*
 * Turns an Android Bitmap into monochrome printer bytes. bitmap2printerData scales the image to
 * the print width, keeping the aspect ratio, and renders it onto a white RGB565 canvas. It then
 * expands that canvas into a 4-byte-per-pixel RGBA array. On the ARGB path it converts that array
 * to gray, optionally histogram-equalized, and dithers it in place. The array is finally
 * thresholded into either ESC * bit-image bands or a headerless GS v 0 raster. All helpers are
 * static and share one layout rule: pixel (x,y) starts at index (y*width+x)*4, with R, G and B at
 * offsets 0, 1 and 2.
 */
package com.printer.posbank.print;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.printer.posbank.Printer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class BitmapManager {
    private static final String TAG = "BitmapManager";
    /**
     * D mirrors Printer's debug flag and gates every log call here.
     */
    private static final boolean D = Printer.D;

    /**
     * Moves the 5 red bits of an RGB565 word to bits 3..7 and adds 4 to land mid-step: 0xF800
     * gives 248+4=252, and 0 gives 4.
     */
    private static int extractRed(final int b) {
        return ((b & 0xf800) >> 8) + 4;
    }

    /**
     * Moves the 6 green bits to bits 2..7 and adds 2, so full green 0x7E0 gives 252+2=254.
     */
    private static int extractGreen(final int b) {
        return ((b & 0x7e0) >> 3) + 2;
    }

    /**
     * Shifts the 5 blue bits up by 3 and adds 4, so 0x1F gives 252.
     */
    private static int extractBlue(final int b) {
        return ((b & 0x1f) << 3) + 4;
    }

    /**
     * Joins two bytes as unsigned values into a 16-bit word; the masks stop negative bytes from
     * sign-extending into the high bits.
     */
    private static int word(final byte high, final byte low) {
        return (high & 0xFF) << 8 | (low & 0xFF);
    }
    /**
     * Any mode other than 8 or 24 takes the GS v 0 raster path, so this value only labels the
     * default branch.
     */
    public static final int MODE_GSV0 = 0;
    /**
     * The ESC modes are also the band height in dots and the divisor in makeMonoImageData, so they
     * must stay multiples of 8.
     */
    public static final int MODE_ESC_24DOT = 24;
    public static final int MODE_ESC_8DOT = 8;

    /**
     * Keeps the aspect ratio and truncates: a 400x300 bitmap at printWidth 576 scales by 1.44 to a
     * height of 432.
     */
    public static int getBitmapHeight(final Bitmap bitmap, final int printWidth) {
        final int widthOfImage = bitmap.getWidth();
        final int heightOfImage = bitmap.getHeight();
        final double scale = (double)printWidth / (double)widthOfImage;

        return (int) (heightOfImage * scale);
    }

    static int byte2Int(final byte n) { //byte를 부호없는 int로 변환
        return (int) n & 0xFF;
    }

    /**
     * depth carries two settings. A value of 10000 or more turns on auto-levelling and pure
     * black/white dithering, and the remainder is the threshold percentage used by both output
     * builders. So 10060 means auto-level with a 60% threshold. A depth of 0 becomes 1, which
     * keeps level 0 (print every pixel) from reaching the GS v 0 builder.
     */
    public static byte[] bitmap2printerData(final Bitmap bitmap, final int printWidth, int depth, int mode, boolean isArgb) {
        boolean autolevel = false;
        // Dither value 2 snaps gray to four levels (32, 96, 160, 224) before thresholding; value 1
        // goes straight to black or white.
        int dither_value = 2;

        if (depth >= 10000) {
            autolevel = true;
            dither_value = 1;
            depth -= 10000;
        }

        if (depth == 0) {
            depth = 1;
        }

        final int height2 = getBitmapHeight(bitmap, printWidth);

        final byte[] prnData;
        // Only the ARGB path grays and dithers. The other path thresholds the scaled RGB values
        // directly, with scale filtering off.
        if (isArgb) {
            prnData = bitmap2Bytes(bitmap, printWidth, height2, true);
            convertToGray(prnData, printWidth, height2, autolevel);
            makeDiffusionImageData(prnData, printWidth, height2, dither_value);
        } else {
            prnData = bitmap2Bytes(bitmap, printWidth, height2, false);
        }

        final byte[] data;
        switch (mode) {
            case MODE_ESC_8DOT:
            case MODE_ESC_24DOT:
                data = makeMonoImageData(prnData, printWidth, height2, depth, mode);
                break;
            // setPrintCommand is false, so the caller must send the GS v 0 header itself, sized
            // from bytesOfWidth and the scaled height.
            default:
                data = makeMonoGsvData(prnData, printWidth, height2, depth, false);
                break;
        }

        return data;
    }

    //Bitmap to ARGB 8bit
    private static byte[] bitmap2Bytes(final Bitmap bitmap, final int printWidth, final int height, final boolean isArgb) {
        // The filter flag is isArgb, so bilinear filtering is used only on the ARGB path.
        final Bitmap scaledImage = Bitmap.createScaledBitmap(bitmap, printWidth, height, isArgb);

        // RGB565 has no alpha. Painting the canvas white before drawing the scaled image makes
        // transparent regions come out white.
        final Bitmap image2 = Bitmap.createBitmap(scaledImage.getWidth(), scaledImage.getHeight(), Bitmap.Config.RGB_565);

        final Paint paint = new Paint();
        paint.setDither(false);

        final Paint mDefPaint = new Paint();
        mDefPaint.setColor(Color.WHITE);

        final Canvas canvas = new Canvas();
        canvas.setBitmap(image2);
        canvas.drawRect(0, 0, printWidth, height, mDefPaint);
        canvas.drawBitmap(scaledImage, 0, 0, paint);

        // createScaledBitmap can return the source when no scaling is needed, so the recycle
        // happens only when a new bitmap was made; this keeps the caller's bitmap alive.
        if (scaledImage.hashCode() != bitmap.hashCode()) {
            scaledImage.recycle();
        }

        if (D) {
            Log.i("Support", "source image has alpha channel. ( converted to RGB565: 16bit )");
        }

        // Two bytes per RGB565 pixel. copyPixelsToBuffer leaves the position at the end, which is
        // why it is reset below so remaining() reports the full pixel byte count.
        final ByteBuffer dataBuffer = ByteBuffer.allocate(printWidth * height * 2);   //배열이 아닌 ByteBuffer에 write
        image2.copyPixelsToBuffer(dataBuffer);
        if (D) {
            Log.i(TAG, "scaledImage " + image2.getConfig());
        }

        if (bitmap.hashCode() != image2.hashCode()) {
            image2.recycle();
        }

        ((Buffer) dataBuffer).position(0);
        final byte[] prnData = byteBuffer2Bytes(dataBuffer, dataBuffer.remaining(), printWidth, height);
        ((Buffer) dataBuffer).clear();

        if (D) {
            Log.i(TAG, "prnDataSize " + prnData.length + "[" + prnData.length + "]");
        }
        return prnData;
    }

    /**
     * Expands each 2-byte pixel into R, G, B, 0xFF, treating the byte at i+1 as the high byte of
     * the word. bufferSize is in bytes, so index advances 4 for every 2 bytes read, and the output
     * holds widthOfImage*heightOfImage*4 bytes.
     */
    public static byte[] byteBuffer2Bytes(final ByteBuffer buffer, final int bufferSize, final int widthOfImage, final int heightOfImage) {
        final byte[] prnData = new byte[widthOfImage * heightOfImage * 4];
        int index = 0;
        for (int i = 0; i < bufferSize; i += 2) { //2 bytes per pixel, single step
            final int pixelPair = word(buffer.get(i + 1), buffer.get(i));
            final int r = extractRed(pixelPair);
            final int g = extractGreen(pixelPair);
            final int b = extractBlue(pixelPair);

            prnData[index++] = (byte) r;
            prnData[index++] = (byte) g;
            prnData[index++] = (byte) b;
            prnData[index++] = (byte) 0xFF;
        }
        return prnData;
    }

    /**
     * Writes a weighted luminance into R, G and B of each pixel, leaves alpha alone, and counts a
     * histogram of the results. With autolevel, the histogram becomes a cumulative count and each
     * gray g is replaced by round(cdf[g]*255/pixelCount), spreading the values over the full
     * range. In a 100-pixel image where 40 pixels are at or below gray 50, gray 50 becomes
     * round(40*2.55)=102.
     */
    public static void convertToGray(final byte[] ptr, final int p_width, final int p_height, final boolean autolevel) {
        int x, y;
        int idx;
        int gray_value;
        final int[] histo = new int[256];
        int r8, g8, b8;

        if (D) {
            Log.i(TAG, "start to make GRAY SCALE with Auto Leveling");
        }
        for (y = 0; y < p_height; y++) {
            for (x = 0; x < p_width; x++) {
                idx = (p_width * y + x) * 4;
                r8 = byte2Int(ptr[idx]);
                g8 = byte2Int(ptr[idx + 1]);
                b8 = byte2Int(ptr[idx + 2]);
                // Green dominates the weights; white from the RGB565 expansion (252,254,252) gives
                // 253, and pure red (252,0,0) gives 53.
                gray_value = (int)(r8 * 0.2125 + g8 * 0.7154 + b8 * 0.0721);
                ptr[idx] = (byte)gray_value;
                ptr[idx + 1] = ptr[idx];
                ptr[idx + 2] = ptr[idx];

                histo[gray_value & 0xFF]++;
            }
        }

        if (autolevel) {
            // coff rescales a cumulative pixel count into 0..255. The last bin holds every pixel,
            // so it maps to 255.
            final float coff = (float)(255.0/(double)(p_width*p_height));

            for (int i = 1; i < 256; i++) {
                /*
                 * 1. 그 전부터의 합으로 일단 처리
                 */
                histo[i] += histo[i - 1];
            }
            for (y = 0; y < p_height; y++) {
                for (x = 0; x < p_width; x++) {
                    idx = (p_width * y + x) * 4;
                    gray_value = byte2Int(ptr[idx]);

                    int temp_long;
                    final byte temp_byte;
                    temp_long = (byte) Math.round(histo[gray_value]*coff);
                    temp_byte = (byte) temp_long;
                    // 넘어간 경우에는 클라마이징 강제
                    ptr[idx] = temp_long > 255 ? (byte)0xFF : temp_byte;
                    //change value.
                    ptr[idx + 1] = ptr[idx];
                    ptr[idx + 2] = ptr[idx];

                }
            }

        }
    }

    /**
     * Quantizes a gray value 0..255 to the palette chosen by value. Value 1 thresholds at 128.
     * Value 2 snaps to the middle of one of four 64-wide bands (100 becomes 96). Value 3 snaps to
     * one of eight 32-wide bands (100 becomes 3*32+16=112). Any other value behaves like 1.
     */
    public static int getNearest(final int color, final int value) {
        int nearColor = 0;
        switch (value) {
            case 1:
                nearColor = color < 128 ? 0 : 255;
                break;
            case 2:
                nearColor = ((byte) (color / 64) * 64) + 32;
                break;
            case 3:
                nearColor = ((byte) (color / 32) * 32) + 16;
                break;
            default:
                nearColor = color < 128 ? 0 : 255;
        }
        return nearColor;
    }

    /**
     * Floyd–Steinberg error diffusion on the red channel only (offset rgb is 0), which holds the
     * gray value after convertToGray. Pixels are visited in row order, so each pixel has already
     * received error from the pixels visited before it when it is quantized. Example: gray 100
     * with value 1 becomes 0 and pushes an error of 100: +43.75 right, +18.75 below-left, +31.25
     * below and +6.25 below-right.
     */
    public static void makeDiffusionImageData(final byte[] ptr, final int width,
            final int height, final int value) {

        int rgb = 0;
        int nearColor = 0;
        double temp = 0;
        double quant_error = 0;
        if(D){
            Log.i(TAG, "make_diffusion_image_data: " + value);
        }

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // 0 <= x current dither value <= 255
                final int idx = (y * width + x) * 4 + rgb;
                final int curval = byte2Int(ptr[idx]);

                // 우리가 갖고 있는 팔레트의 그레이 레벨 중에서 제일 가까운색 찾음
                nearColor = getNearest(curval, value);
                // 양자화 오차 생성.
                quant_error = ((curval) - nearColor);

                // 결정한 옵셋 적용
                ptr[idx] = (byte)nearColor;

                // 오차발산 시작
                // 1. 오른쪽 픽셀
                if ((x + 1) < width) {

                    // Each neighbour update clamps the sum to 0..255 before storing, because
                    // storing an out-of-range value as a byte would wrap dark values into light
                    // ones.
                    temp = byte2Int(ptr[((y * width) + (x + 1)) * 4 + rgb]) +
                            quant_error * 0.4375;
                    if (temp < 0) {
                        ptr[((y * width) + (x + 1)) * 4 + rgb] = 0;
                    } else if (0 <= temp && temp < 255) {
                        ptr[((y * width) + (x + 1)) * 4 + rgb] = (byte)Math.round(temp);
                    } else {
                        ptr[((y * width) + (x + 1)) * 4 + rgb] = (byte)0xFF;

                    }
                }

                // 2. 왼쪽 아래 픽셀
                if (((y + 1) < height) && ((x - 1) > 0)) {
                    temp = byte2Int(ptr[((((y + 1) * width) + (x - 1))) * 4 + rgb]) +
                            (quant_error * 0.1875);

                    if (temp < 0) {
                        ptr[((((y + 1) * width) + (x - 1))) * 4 + rgb] = 0;
                    } else if (0 <= temp && temp < 255) {
                        ptr[((((y + 1) * width) + (x - 1))) * 4 + rgb] = (byte)Math.round(temp);
                    } else {
                        ptr[((((y + 1) * width) + (x - 1))) * 4 + rgb] = (byte)0xFF;
                    }

                }

                // 3. 바로 아래 픽셀
                if ((y + 1) < height) {
                    temp = byte2Int(ptr[(((y + 1) * width) + x) * 4 + rgb]) +
                            (quant_error * 0.3125);

                    if (temp < 0) {
                        ptr[(((y + 1) * width) + x) * 4 + rgb] = 0;
                    } else if (0 <= temp && temp < 255) {
                        ptr[(((y + 1) * width) + x) * 4 + rgb] = (byte)Math.round(temp);
                    } else {
                        ptr[(((y + 1) * width) + x) * 4 + rgb] = (byte)0xFF;
                    }
                }

                // 4. 오른쪽 아래 픽셀
                if (((y + 1) < height) && ((x + 1) < width)) {
                    temp = byte2Int(ptr[((((y + 1) * width) + (x + 1))) * 4 + rgb]) +
                            (quant_error * 0.0625);

                    if (temp < 0) {
                        ptr[((((y + 1) * width) + (x + 1))) * 4 + rgb] = 0;
                    } else if (0 <= temp && temp < 255) {
                        ptr[((((y + 1) * width) + (x + 1))) * 4 + rgb] = (byte)Math.round(temp);
                    } else {
                        ptr[((((y + 1) * width) + (x + 1))) * 4 + rgb] = (byte)0xFF;
                    }
                }

                // Copies the quantized value into G and B too, since the later thresholding checks
                // all three channels.
                ptr[((y * width) + x) * 4 + rgb] = (byte)nearColor;
                ptr[((y * width) + x) * 4 + 1] = (byte)nearColor;
                ptr[((y * width) + x) * 4 + 2] = (byte)nearColor;
            } // for
        }

    }

    /**
     * Returns 1 (print a dot) unless all three channels exceed level percent of 255. Level 50
     * gives 127, so gray 127 prints and 128 does not. The comparison is strict, unlike the >= test
     * in makeMonoGsvData.
     */
    private static byte getMonoDot(final byte r, final byte g, final byte b, final int level) {
        // 현재 사용자가 설정한 레벨의 이하를 dot한다.
        final int levelval = (level * 255) / 100;

        final byte Dot = (!(byte2Int(r) > levelval && byte2Int(g) > levelval
                && byte2Int(b) > levelval)) ? (byte)1 : 0;

        return Dot;
    }

    // mode에 따른 데이터 생성.
    public static byte[] makeMonoImageData(final byte[] imgData, final int width, final int height,
            final int level, final int mode) {
        int index = 0;
        // Each band holds ESC * m nL nH (5 bytes) plus mode/8 bytes per column, and its ESC J n
        // feed adds 3 more, hence nSize + 3 per band. For width 576, height 50 and mode 24:
        // 3*576+5=1733 bytes, three bands (50/24 rounded up), 5208 bytes in total.
        final int nSize = (mode / 8) * width + 5;   // 파라미터 제외하고 벡터 넓이
        int nHeightDotCount = height / mode;                                // 인자로 주어진 높이에 맞추어 몇줄이나 출력해야
                                                                                    // 할지.
        if(height % mode != 0) {
                                                        // 정수 나눗셈에 의한 손실보정
            nHeightDotCount++;
        }
        final byte[] imageData = new byte[(nSize + 3) * nHeightDotCount];
        byte[] vector = new byte[mode];

        // One pass per band of mode rows. The last band may run past the image, and its missing
        // rows are padded with blank dots.
        for (int i = 0; i < height; i += mode) {
            imageData[index++] = 0x1B;
            imageData[index++] = 0x2A;
            // m is 33 for 24-dot double density and 1 for 8-dot double density; nL and nH give the
            // column count in little-endian order.
            if(mode == MODE_ESC_24DOT) {
                imageData[index++] = 0x21;
            } else if (mode == MODE_ESC_8DOT) {
                imageData[index++] = 0x01;
            }
            imageData[index++] = (byte)(width % 256);
            imageData[index++] = (byte)(width / 256);
            for (int x = 0; x < width; x++) {

                for (int bi = 0; bi < mode; bi++) {
                    if ((i + bi) < height) {
                        vector[bi] = getMonoDot(imgData[((i + bi) * width + x) * 4 + 0],
                                imgData[((i + bi) * width + x) * 4 + 1],
                                imgData[((i + bi) * width + x) * 4 + 2], level);
                    } else {
                        vector[bi] = 0;
                    }
                }
                // Packs each group of 8 vertical dots into one byte with the topmost row in bit 7,
                // as ESC * expects.
                for (int vp = 0; vp < mode/8; vp++){
                    int vec = 0x00000000;
                    if (vector[(vp * 8) + 0] == 1){
                        vec |= 0x80;
                    }
                    if (vector[(vp * 8) + 1] == 1){
                        vec |= 0x40;
                    }
                    if (vector[(vp * 8) + 2] == 1){
                        vec |= 0x20;
                    }
                    if (vector[(vp * 8) + 3] == 1){
                        vec |= 0x10;
                    }
                    if (vector[(vp * 8) + 4] == 1){
                        vec |= 0x08;
                    }
                    if (vector[(vp * 8) + 5] == 1){
                        vec |= 0x04;
                    }
                    if (vector[(vp * 8) + 6] == 1){
                        vec |= 0x02;
                    }
                    if (vector[(vp * 8) + 7] == 1){
                        vec |= 0x01;
                    }
                   imageData[index++] = (byte) vec;
                }

            }

            // ESC J n feeds the paper by the band height so the next band prints directly below.
            imageData[index++] = 0x1B;
            imageData[index++] = 0x4A;
            if(mode == MODE_ESC_24DOT) {
                imageData[index++] = 24;
            } else if (mode == MODE_ESC_8DOT) {
                imageData[index++] = 8;
            }
        }

        return imageData;
    }

    /**
     * Debug helper that renders n as 32 zero-padded binary digits in groups of four, each followed
     * by a space; 5 gives seven "0000 " groups and then "0101 ". For n = 0 the padded string has
     * 33 characters, but only the first 32 are used.
     */
    public static String log(final int n) {
        String t= "";
        String t2 = "";

        for(int i = 0;i < Integer.numberOfLeadingZeros(n); i++){
            t += "0";
        }
        t += Integer.toBinaryString(n);

        for(int i = 0;i  < 32; i+=4){
            t2 += t.substring(i, i+4) + " ";
        }
        return t2;
    }

    /**
     * Bytes needed for one raster row, rounded up: 576 gives 72, and 577 gives 73.
     */
    public static int bytesOfWidth(final int width) {
        return width / 8 + ((width % 8 != 0) ? 1 : 0);
    }

    /**
     * Builds a GS v 0 raster with one bit per pixel and the leftmost pixel in bit 7, padding each
     * row to whole bytes. An optional 8-byte header holds 1D 76 30 00, then the width in bytes and
     * the height in dots, both little-endian. A pixel stays blank only when level is non-zero and
     * all channels reach level percent of 255 (level 50 gives 127). Level 0 prints every pixel.
     */
    public static byte[] makeMonoGsvData(final byte[] imgData, final int width, final int height, final int level, final boolean setPrintCommand) {
        final byte[] imageData;
        final int bytesOfWidth = bytesOfWidth(width);

        if (setPrintCommand) {
            imageData = new byte[(bytesOfWidth * height) + 8];
        } else {
            imageData = new byte[bytesOfWidth * height];
        }

        int charBuffer = 0;
        int bufferIter = 0;

        if (D) {
            Log.i(TAG, "makeMonoGsvData[" + imgData.length + "]:" + imageData.length );
        }

        if (setPrintCommand) {
            imageData[bufferIter++] = 0x1D;
            imageData[bufferIter++] = 0x76;
            imageData[bufferIter++] = 0x30; // Normal
            imageData[bufferIter++] = 0x00;
            imageData[bufferIter++] = (byte)(bytesOfWidth % 256);
            imageData[bufferIter++] = (byte)(bytesOfWidth / 256);
            imageData[bufferIter++] = (byte)(height % 256);
            imageData[bufferIter++] = (byte)(height / 256);
        }

        for (int y = 0; y < height; y++) {
            int binSeq = 0;

            for (int x = 0; x < width; x++) {
                final int rgbIdx = (width * y + x) * 4;
                final int r8 = byte2Int(imgData[rgbIdx + 0]);
                final int g8 = byte2Int(imgData[rgbIdx + 1]);
                final int b8 = byte2Int(imgData[rgbIdx + 2]);

                final int bin;
                final int levelval = (int)((level * 255.0) / 100.0);

                if (level != 0 && r8 >= levelval && g8 >= levelval && b8 >= levelval) {
                    bin = 0; // white
                } else {
                    bin = 1; // dot
                }

                final int binShift = bin << (7 - x % 8);
                // Adding the shifted bit sets it, because the array starts zeroed and each bit
                // position is written once.
                charBuffer = byte2Int(imageData[bufferIter]) + binShift;
                imageData[bufferIter] = (byte) charBuffer;

                // binSeq moves to the next output byte after 8 pixels. A row whose width is not a
                // multiple of 8 advances once more at its end, so the next row starts on a byte
                // boundary.
                if (binSeq == 7) {    // if x % 8 == 7
                    bufferIter++;
                    binSeq = 0;
                } else {
                    binSeq++;
                }
            }
            // 줄 끝에 남은 비트가 있으면 다음 바이트로 이동
            if (binSeq !=0) {
                bufferIter++;
            }
        }

        return imageData;
    }
}
