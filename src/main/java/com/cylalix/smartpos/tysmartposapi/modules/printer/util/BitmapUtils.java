/*
 * Renders print content into bitmaps sized for a 384-pixel-wide print head, and converts images to
 * and from Base64 PNG strings. Text goes through one of two paths: text2Bitmap and StringtoBitmap
 * wrap by an estimated GBK character width and draw with Paint, while buildPrintBitmap sends each
 * PrintElement through buildText2Bitmap, which wraps by measured width and draws with
 * StaticLayout. Images are scaled and, for center or right alignment, drawn onto a white canvas as
 * wide as the head. Per-element bitmaps are stacked top to bottom by mergeBitmap with yPixel
 * spacing. StringtoBitmap writes its drawing position into the static fields x and y, which every
 * call shares.
 */
package com.cylalix.smartpos.tysmartposapi.modules.printer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;

import com.cylalix.smartpos.tysmartposapi.modules.printer.PrintElement;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("deprecation")
public class BitmapUtils {


    /**
     * The literal 384 used in buildPrintBitmap, buildText2Bitmap and handleText has the same value
     * as this constant, so changing the head width means changing all of them.
     */
    private static final int WIDTH = 384; //width of printhead

    private static final int START_LEFT = 0; //start location of the left

    /**
     * Pen position used only by StringtoBitmap; y is reset at the start of each call, while x
     * keeps its last value when an Align outside 1 to 3 is passed.
     */
    private static float x = 0;
    private static float y;
    /**
     * These values match StringtoBitmap's Align argument and the PrintElement.getAlign() codes
     * compared in buildPrintBitmap and buildText2Bitmap.
     */
    private static final int ALIGN_LEFT = 1;
    private static final int ALIGN_CENTER = 2;
    private static final int ALIGN_RIGHT = 3;

    /**
     * bitmap to String
     * @param bitmap
     * @return
     */
    public static String bitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect; Base64.DEFAULT adds line breaks,
        // which Base64.decode in stringToBitmap accepts.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * String to Bitmap
     * @param st
     * @return
     */
    public static Bitmap stringToBitmap(String st) {
        try {
            // Malformed Base64 throws and yields null, and BitmapFactory itself returns null for
            // bytes that are not an image; zoomBase64 and zoomBmp pass the result straight to
            // zoomImage, which reads its size, so their input must decode.
            byte[] bitmapArray = Base64.decode(st, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,
                    bitmapArray.length);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * zoom bitmap
     * @param bgimage
     * @param newWidth
     * @param newHeight
     * @return
     */
    public static Bitmap zoomImage(Bitmap bgimage, double newWidth,
                                   double newHeight) {
        // get bitmap width and height
        float width = bgimage.getWidth();
        float height = bgimage.getHeight();
        // create to Matrix for zoom
        Matrix matrix = new Matrix();
        // Calculate the zoom ratio
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // zoom bitmap by matrix
        matrix.postScale(scaleWidth, scaleHeight);
        // The result's size comes from the scaled bounds, and filtering is on, so pixels are
        // interpolated rather than duplicated.
        Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width,
                (int) height, matrix, true);
        return bitmap;
    }

    private static String generateFileName() {
        return UUID.randomUUID().toString();
    }

    /**
     * zoom bitmap to base64String
     * @param width
     * @param height
     * @param align
     * @return
     */
    public static String zoomBase64(String base64Str, int width, int height, String align) {
        // Only "c" and "r" draw the scaled image onto the white canvas; "l" returns it unpadded,
        // and any other value returns the blank white canvas because mergeBitmap draws nothing
        // else.
        Bitmap bitmap = stringToBitmap(base64Str);
        bitmap = zoomImage(bitmap, width, height);
        if("l".equals(align)) return bitmapToString(bitmap);
        // The canvas takes the requested height so the scaled image fills it vertically; a
        // 200-wide image centered lands at x = (384 - 200) / 2 = 92.
        Bitmap whiteBitmap = createBitmap(WIDTH, height);
        return bitmapToString(mergeBitmap(whiteBitmap,bitmap,align));
    }

    /**
     * @param base64Str
     * @param width
     * @param height
     * @param align
     * @return
     */
    public static Bitmap zoomBmp(String base64Str, int width, int height, String align) {
        Bitmap bitmap = stringToBitmap(base64Str);
        bitmap = zoomImage(bitmap, width, height);
        if("l".equals(align)) return bitmap;
        Bitmap whiteBitmap = createBitmap(WIDTH, height);
        return mergeBitmap(whiteBitmap, bitmap,align);
    }

    /**
     * align
     * @param bitmap
     * @param align l-left；c-center；r-right
     * @return
     */
    public static Bitmap zoomBmp(Bitmap bitmap, String align) {
        // The canvas keeps the bitmap's own height; buildPrintBitmap calls this only for widths up
        // to 384, so the alignment offset is never negative there.
        if("l".equals(align)) return bitmap;
        Bitmap whiteBitmap = createBitmap(WIDTH, bitmap.getHeight());
        return mergeBitmap(whiteBitmap,bitmap,align);
    }

    /**
     * GrayScale
     * @param image
     * @return
     */
    public static Bitmap lineGrey(Bitmap image) {
        // Each channel is brightened as value * 1.1 + 30, capped at 255, with alpha kept, and then
        // gray2Binary thresholds the result; pixels are read from the source image and written to
        // a mutable ARGB_8888 copy.
        int width = image.getWidth();
        int height = image.getHeight();
        Bitmap linegray = image.copy(Bitmap.Config.ARGB_8888, true);
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                int col = image.getPixel(i, j);// get pixel color
                // Alpha stays in its high byte, unshifted, so it can be ORed straight back into
                // the new color.
                int alpha = col & 0xFF000000;
                int red = (col & 0x00FF0000) >> 16;
                int green = (col & 0x0000FF00) >> 8;
                int blue = (col & 0x000000FF);
                //apply grayscale sample
                red = (int) (red * 1.1 + 30);
                green = (int) (green * 1.1 + 30);
                blue = (int) (blue * 1.1 + 30);
                //set new color pixel to bitmap
                if (red >= 255) {
                    red = 255;
                }
                if (green >= 255) {
                    green = 255;
                }
                if (blue >= 255) {
                    blue = 255;
                }
                int newColor = alpha | (red << 16) | (green << 8) | blue;
                linegray.setPixel(i, j, newColor);
            }
        }
        //two value
        return gray2Binary(linegray);
    }

    private static Bitmap gray2Binary(Bitmap graymap) {
        //get pixel
        int width = graymap.getWidth();
        int height = graymap.getHeight();
        // Reading and writing the same copy works because each pixel is read before it is
        // overwritten, and no other pixel depends on it.
        Bitmap binarymap = graymap.copy(Bitmap.Config.ARGB_8888, true);
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                //get one pixel color
                int col = binarymap.getPixel(i, j);
                int alpha = col & 0xFF000000;
                int red = (col & 0x00FF0000) >> 16;
                int green = (col & 0x0000FF00) >> 8;
                int blue = (col & 0x000000FF);
                //use floating point algorithm to process
                int gray = (int) ((float) red * 0.3 + (float) green * 0.59 + (float) blue * 0.11);
                //set new color pixel to bitmap
                int tempColor = 0;
                // A gray value of 95 or less becomes black (0) in every channel, and anything above
                // becomes white (255). Pure black brightens to 30 in lineGrey, giving gray 30, so it
                // stays black.
                if (gray <= 95) {
                    tempColor = 0;
                } else {
                    tempColor = 255;
                }
                // Alpha is kept, so a transparent pixel stays transparent even when its color
                // channels are set.
                int newColor = alpha | (tempColor << 16) | (tempColor << 8) | tempColor;
                binarymap.setPixel(i, j, newColor);
            }
        }
        return binarymap;
    }

    /**
     * Compress the image size and transcode
     *
     * @param bitmap
     * @return
     */
    private static String getPicture(Bitmap bitmap) {
        // The image is squeezed to 300x130 and PNG-encoded before Base64 encoding.
        return Base64.encodeToString(bitmap2Bytes(bitmap), Base64.DEFAULT);
    }

    private static byte[] bitmap2Bytes(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The target size is fixed, so aspect ratio is not kept; the quality of 20 has no effect
        // for PNG, and recycle comes after compress because a recycled bitmap's pixels can no
        // longer be read.
        Bitmap newbitmap = Bitmap.createScaledBitmap(bitmap, 300, 130, true);
        newbitmap.compress(Bitmap.CompressFormat.PNG, 20, baos);
        newbitmap.recycle();
        return baos.toByteArray();
    }

    /**
     * firstBitmap is the background and sets the size and config; offsets are measured from WIDTH
     * rather than from its width, so the background must be WIDTH wide, as every caller creates
     * it. Example: a 100-wide image aligned right is drawn at x = 284.
     */
    private static Bitmap mergeBitmap(Bitmap firstBitmap, Bitmap secondBitmap,String align) {
        Bitmap bitmap = Bitmap.createBitmap(firstBitmap.getWidth(), firstBitmap.getHeight(), firstBitmap.getConfig());
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(firstBitmap, new Matrix(), null);
        if ("c".equals(align)){
            // Integer division rounds the offset down: a 101-wide image gets (384 - 101) / 2 =
            // 141.
            canvas.drawBitmap(secondBitmap, (WIDTH-secondBitmap.getWidth()) / 2, 0, null);
        }
        if("r".equals(align)){
            canvas.drawBitmap(secondBitmap, WIDTH-secondBitmap.getWidth(), 0, null);
        }
        return bitmap;
    }

    private static Bitmap createBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Opaque white, so the padding around an aligned image is white rather than transparent.
        bitmap.eraseColor(0xffffffff);
        return bitmap;
    }



    /**
     * Each newline-separated segment is rendered on its own and the results are stacked with no
     * gap; String.split drops trailing empty segments, so "a\n\nb" yields three bitmaps and
     * "a\n\n" yields one.
     */
    public static Bitmap text2Bitmap(Context context, String printText, int textSize, int Align, Typeface mFont) {

        if (!printText.contains("\n")) {
            return StringtoBitmap(context, printText, textSize, Align, mFont);
        } else {
            String[] txStr = printText.split("\n");
            List<Bitmap> bmList = new ArrayList<Bitmap>();
            for (String tx : txStr){
                bmList.add(StringtoBitmap(context, tx, textSize, Align, mFont));
            }
            // addBitmapInHead draws nothing under the shorter or narrower pieces, so those areas
            // stay transparent.
            return addBitmapInHead(bmList);
        }

    }


    //String To Bitmap
    public static Bitmap StringtoBitmap(Context context, String printText,int textSize, int Align, Typeface mFont) {

        if ((printText == null) || (printText.length() == 0)) {
            // The empty-text bitmap is not erased, so it is a transparent 384x1 strip, and an
            // empty line in text2Bitmap takes one pixel of height.
            return Bitmap.createBitmap(BitmapUtils.WIDTH, 1, Bitmap.Config.ARGB_8888);
        }
        ArrayList<String> mBreakString = new ArrayList<>();
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        // Size codes map to glyph pixels: 6 to 48 (384/8), 4 and 5 to 32, 3 to 24, and anything
        // else to 16. calculateLen uses the same mapping except that unknown codes get 20 there.
        switch (textSize) {
            case 6://48
                paint.setTextSize(BitmapUtils.WIDTH / 8);
                break;
            case 4:
            case 5://32
                paint.setTextSize(BitmapUtils.WIDTH / 12);
                break;
            case 3://24
                paint.setTextSize(BitmapUtils.WIDTH / 16);
                break;
            case 1:
            case 2://16
                paint.setTextSize(BitmapUtils.WIDTH / 24);
                break;
            default:
                paint.setTextSize(BitmapUtils.WIDTH / 24);
        }
        paint.setTypeface(mFont);

        // Each line holds as many characters as calculateLen fits into 384 pixels from lastLength
        // on. With code 3, an ASCII char counts 12 pixels, so 70 ASCII chars split as 32, 32 and
        // 6: the loop takes two lines, and the final 6 are added below.
        int ALineLength = calculateLen(printText, textSize);
        int lenght = printText.length();
        int lastLength = 0;
        while ((lenght > lastLength + ALineLength)) {
            String ALineString = printText.substring(lastLength, lastLength + ALineLength);
            lastLength += ALineLength;
            ALineLength = calculateLen(printText.substring(lastLength), textSize);
            mBreakString.add(ALineString);
        }
        // calculateLen never returns more than the remaining length, so after the loop the two
        // sides are equal and the last piece is appended here.
        if (lenght == lastLength + ALineLength) {
            String RemainString = printText.substring(lastLength, lastLength + ALineLength);
            mBreakString.add(RemainString);
        }
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // One row is leading + ascent + descent plus 8 pixels of spacing, and the first baseline
        // starts at leading + |top| so the tallest glyph fits.
        int FontHeight = (int) Math.abs(fontMetrics.leading) + (int) Math.abs(fontMetrics.ascent) + (int) Math.abs(fontMetrics.descent) + 8;
        y = (int) Math.abs(fontMetrics.leading) + (int) Math.abs(fontMetrics.top);
        int bNum = 0;
        // One extra row is reserved when the text still contains a newline; text2Bitmap's split
        // removes newlines before calling.
        if (printText.isEmpty() | printText.contains("\n")) {
            bNum += 1;
        }
        // The height is one FontHeight per wrapped line plus the spare row, and white is filled
        // before drawing.
        Bitmap bitmap = Bitmap.createBitmap(BitmapUtils.WIDTH, FontHeight * (bNum + mBreakString.size()), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffffffff);
        Canvas canvas = new Canvas(bitmap);
        for (String str : mBreakString) {
            if (Align == ALIGN_RIGHT) {
                // Right and center offsets use the measured string width: a 200-pixel string gets
                // x = 184 when right aligned and 92 when centered.
                x = BitmapUtils.WIDTH-paint.measureText(str);
            } else if (Align == ALIGN_LEFT) {
                x = BitmapUtils.START_LEFT;
            } else if (Align == ALIGN_CENTER) {
                x = (BitmapUtils.WIDTH-paint.measureText(str)) / 2;
            }

            // An empty segment or one that holds a newline is drawn half a row lower and advances
            // y twice, taking two rows.
            if (str.isEmpty() | str.contains("\n")) {
                canvas.drawText(str, x, y + FontHeight/2, paint);
                y += FontHeight;
            } else {
                canvas.drawText(str, x, y, paint);
            }
            y += FontHeight;

        }
        canvas.save();
        canvas.restore();

        return bitmap;
    }

    public static Bitmap addBitmapInHead(List<Bitmap> bmList) {
        // Pieces are stacked at the left edge with no gap, and the canvas is as wide as the widest
        // piece; createBitmap rejects a zero height, so the list must hold at least one piece with
        // height.
        int width = MaxWidthOfBitmapList(bmList);
        int height = CaculateTotalHeight(bmList);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        int heightOffSet = 0;
        for (int i = 0; i < bmList.size(); i++) {
            canvas.drawBitmap(bmList.get(i), 0, heightOffSet, null);
            heightOffSet += bmList.get(i).getHeight();
        }
        return result;
    }
    /**
     * For an empty list, the head width is returned as the default width.
     */
    private static int MaxWidthOfBitmapList(List<Bitmap> bmList) {
        if (bmList == null || bmList.size() == 0) {
            return BitmapUtils.WIDTH;
        }
        int width = 0;
        for (Bitmap bm : bmList) {
            if (width < bm.getWidth()) {
                width = bm.getWidth();
            }
        }
        return width;
    }

    private static int CaculateTotalHeight(List<Bitmap> bmList) {
        if (bmList == null || bmList.size() == 0) {
            return 0;
        }
        int height = 0;
        for (Bitmap bm : bmList) {
            height += bm.getHeight();
        }
        return height;
    }
    /**
     * Estimates how many leading characters fit on one 384-pixel line. A character that is one
     * byte in GBK counts half the glyph size, and a two-byte one counts the full size. With code 5
     * (32 pixels), twelve two-byte characters reach exactly 0 and return 12; a character that
     * overshoots is left out by returning result - 1; if all fit, the whole length is returned.
     */
    private static int calculateLen(String str, int textSize) {
        if ((str == null) || (str.length() == 0)) {
            return 0;
        }
        int result = 0;
        int width = BitmapUtils.WIDTH;
        int pixel = 16;
        switch (textSize) {
            case 6://48
                pixel = 48;
                break;
            case 4:
            case 5://32
                pixel = 32;
                break;
            case 3://24
                pixel = 24;
                break;
            case 1:
            case 2://16
                pixel = 16;
                break;
            default:
                pixel = 20;
        }
        try {
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                // If encoding throws, for example when the charset is unavailable, the catch
                // returns the full length, so the whole string is treated as one line.
                byte[] gbkCode = String.valueOf(c).getBytes("gbk");
                if (gbkCode.length == 1) {
                    width = width - (pixel / 2);
                    result++;
                }
                if (gbkCode.length == 2) {
                    width = width - pixel;
                    result++;
                }
                if (width == 0) {
                    return result;
                } else if (width < 0) {
                    return (result - 1);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            return str.length();
        }
        return str.length();

    }


    /**
     * Text takes precedence when an element has both text and a bitmap; an element with neither is
     * logged and skipped. Returns null for a null or empty list, or when no element produced a
     * bitmap.
     */
    public static Bitmap buildPrintBitmap(List<PrintElement> printList, Typeface tf, int yPixel) {


        if(printList == null || printList.size() == 0){
            return null;
        }
        List<Bitmap> bmpList = new ArrayList<Bitmap>();
        for(PrintElement printElement : printList){

            if(printElement.getText() != null){
                Bitmap txBitmap = buildText2Bitmap(printElement, tf, yPixel);
                if(txBitmap != null){
                    bmpList.add(txBitmap);
                }
            }else if(printElement.getBitmap() != null){
                Bitmap bmp = printElement.getBitmap();
                if(bmp.getWidth() > 384){
                    // Wider images are squeezed to 384 keeping their height, so 768x200 becomes
                    // 384x200, and alignment is not applied on this branch.
                    bmp = BitmapUtils.zoomImage(bmp, 384, bmp.getHeight());
                }else{

                    int align = printElement.getAlign();
                    if(align == 1){
                        // Alignment 1 returns the image unchanged, 2 and 3 pad it to full width,
                        // and any other code leaves it as it is.
                        bmp = BitmapUtils.zoomBmp(bmp,"l");
                    }else if(align == 2){
                        bmp = BitmapUtils.zoomBmp(bmp,"c");
                    }else if(align == 3){
                        bmp = BitmapUtils.zoomBmp(bmp,"r");
                    }
                }

                bmpList.add(bmp);

            }else
                TYLog.d("BitmapUtils", "not support");

        }

        if(bmpList.size()>0){
            // Stacks the bitmaps with yPixel white pixels under each one.
            Bitmap bmp = BitmapUtils.mergeBitmap(bmpList, yPixel);
            return bmp;
        }


        return  null;
    }

    private static Bitmap buildText2Bitmap(PrintElement printElement, Typeface tf, int yPixel) {

        TextPaint textPaint = new TextPaint();
        textPaint.setColor(0xFF000000);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(tf);


        textPaint.setFakeBoldText(printElement.isBold());
        textPaint.setStrikeThruText(printElement.isStrikeout());
        textPaint.setUnderlineText(printElement.isUnderline());
        boolean isItalic = printElement.isItalic();

        int textSize = printElement.getTextSize();

        int align = printElement.getAlign();

        // Codes 11 to 18 combine a text size with a horizontal scale: 12 draws 16-pixel glyphs at
        // double width, and 11 draws 32-pixel glyphs at half width. Codes not listed, including 2
        // and 4, use 24.
        float size = 24;
        switch (textSize) {
            case 1:
                size = 16;
                break;
            case 3:
                size = 23.5f;
                break;
            case 5:
                size = 32;
                break;
            case 6:
                size = 48;
                break;
            case 11:// 小号
                textPaint.setTextScaleX(0.5f);
                size = 32;
                break;
            case 12:// 放大
                textPaint.setTextScaleX(2.0f);
                size = 16;
                break;
            case 13:// 小号
                textPaint.setTextScaleX(0.5f);
                size = 48;
                break;
            case 14:// 放大
                textPaint.setTextScaleX(2.0f);
                size = 24;
                break;
            case 15:// 小号
                textPaint.setTextScaleX(0.5f);
                size = 64;
                break;
            case 16:// 放大
                textPaint.setTextScaleX(2.0f);
                size = 32;
                break;
            case 17:// 小号
                textPaint.setTextScaleX(0.5f);
                size = 12*8;
                break;
            case 18:// 放大
                textPaint.setTextScaleX(2.0f);
                size = 12*4;
                break;
            default:
                size = 24;
                break;
        }

        Layout.Alignment alignment = null;
        if (align == 3) {
            alignment = Layout.Alignment.ALIGN_OPPOSITE;
        } else if (align == 2) {
            alignment = Layout.Alignment.ALIGN_CENTER;
        } else {
            alignment = Layout.Alignment.ALIGN_NORMAL;
        }

        textPaint.setTextSize(size);
        // handleText inserts a newline wherever the next character would pass 384 pixels, so lines
        // break at character positions; the italic branch depends on these newlines to render each
        // line separately.
        String text = handleText(textPaint,printElement.getText());

        StaticLayout layout = null;
        Bitmap bitmap = null;
        if (isItalic) {
            String[] textArr = text.split("\n");
            List<Bitmap> bitmapArr = new ArrayList<Bitmap>();
            for (String t : textArr) {
                // With a spacing multiplier of 0, every line is exactly size + yPixel tall, for
                // example 24 + 4 = 28 pixels. includePad adds font padding, which is cut off again
                // below; getTopPadding is negative, hence the sign flip.
                layout = new StaticLayout(t, textPaint, 384, alignment, 0, size + yPixel, true);
                int  bottomPadding = layout.getBottomPadding();
                int topPadding = layout.getTopPadding();
                // The bitmap is layout.getWidth() (384) wide and not erased, so the background is
                // transparent behind black text.
                bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                layout.draw(canvas);
                // Each line is trimmed and slanted on its own, then the lines are stacked with
                // yPixel gaps.
                bitmap = setBitmapItalic(deleteMarginSpace(bitmap, -topPadding, bottomPadding));
                bitmapArr.add(bitmap);
            }

            bitmap = mergeBitmap(bitmapArr, yPixel);
        } else {
            layout = new StaticLayout(text, textPaint, 384, alignment, 0, size + yPixel, true);
            int  bottomPadding = layout.getBottomPadding();
            int topPadding = layout.getTopPadding();
            bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            layout.draw(canvas);
            bitmap = deleteMarginSpace(bitmap, -topPadding, bottomPadding);
        }

        return bitmap;
    }

    /**
     * The canvas is as wide as the widest piece and as tall as the sum of heights plus yPixel per
     * piece: heights 30 and 40 with yPixel 5 give 80, with the second piece drawn at 35.
     */
    public static Bitmap mergeBitmap(List<Bitmap> bitmapArr, int yPixel){
        if(bitmapArr == null || bitmapArr.size() == 0){
            return null;
        }
        int width = 0;
        int height = 0;
        for(Bitmap bitmap : bitmapArr){
            height = height+bitmap.getHeight()+yPixel;
            if(width < bitmap.getWidth()){
                width = bitmap.getWidth();
            }
        }
        Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(newBitmap);
        int tempHeight = 0;
        for(int i = 0; i< bitmapArr.size(); i++){
            Bitmap mBitmap = bitmapArr.get(i);
            // The padded copy is yPixel taller, filling exactly the gap added to the height total,
            // so the space below each piece is white rather than transparent.
            mBitmap = setBitmapButtomMargin(mBitmap, yPixel);

            if(bitmapArr.size() == 1){
                canvas.drawBitmap(mBitmap,0,0,null);
            }else{
                if(i == 0){
                    canvas.drawBitmap(mBitmap,0,0,null);
                }else{
                    // The offset uses the previous piece's unpadded height plus yPixel, which
                    // equals its padded height.
                    tempHeight = tempHeight + bitmapArr.get(i - 1).getHeight()+yPixel;
                    canvas.drawBitmap(mBitmap,0,tempHeight,null);
                }
            }
        }
        return newBitmap;

    }

    private static Bitmap setBitmapButtomMargin(Bitmap bitmap, int yPixel) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // h + yPixel must be positive for createBitmap; with yPixel 0 the result is a plain copy.
        Bitmap newBitmap = Bitmap.createBitmap(w, h+yPixel, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(bitmap,0,0,null);
        if(yPixel > 0){
            Bitmap bitmap1 = Bitmap.createBitmap(w, yPixel, Bitmap.Config.ARGB_8888);
            bitmap1.eraseColor(0xffffffff);
            canvas.drawBitmap(bitmap1, 0, bitmap.getHeight(), null);
        }

        return newBitmap;
    }

    private static String handleText(TextPaint textPaint, String text) {
        // Each prefix is measured from the start of the current line; when adding character i
        // passes 384 pixels, a newline goes before it in sb1, shifted by the newlines already
        // inserted, and the line restarts with that character. If every glyph measures 24 pixels,
        // the newline lands before the seventeenth character.
        if (textPaint.measureText(text) > 384) {
            StringBuilder sb1 = new StringBuilder(text);
            StringBuilder sb2 = new StringBuilder();
            int inserted = 0;
            for (int i = 0; i < text.length(); i++) {
                sb2.append(text.charAt(i));
                float subWidth = textPaint.measureText(sb2.toString());
                if (!(subWidth <= 384)) {
                    sb1.insert(i + inserted, "\n");
                    inserted++;
                    sb2.setLength(0);
                    sb2.append(text.charAt(i));
                }
            }
            return sb1.toString();
        } else {
            return text;
        }
    }

    private static Bitmap deleteMarginSpace(Bitmap originBitmap,  int topLine, int buttomLine) {
        if (originBitmap == null) {
            return null;
        }

        // Removes topLine rows from the top and buttomLine rows from the bottom; their sum must be
        // less than the height.
        Bitmap mBitmap = Bitmap.createBitmap(originBitmap, 0, topLine, originBitmap.getWidth(), originBitmap.getHeight()-topLine-buttomLine);

        return mBitmap;
    }
    /**
     * Trims rows with only zero, that is fully transparent, pixels from both edges. Opaque white
     * is not zero, so it counts as content. Content in rows 10 to 79 of 100 gives topLine 10,
     * buttomLine 20 and a 70-row result; an all-transparent bitmap comes back unchanged.
     */
    private static Bitmap deleteMarginSpace(Bitmap originBitmap) {
        if (originBitmap == null) {
            return null;
        }
        int w = originBitmap.getWidth();
        int h = originBitmap.getHeight();
        int topLine = 0;
        int buttomLine = 0;


        boolean holdBlackPix = false;
        for(int i= 0; i<h; i++){
            for(int j=0; j<w; j++){
                if(originBitmap.getPixel(j, i) != 0){
                    holdBlackPix = true;
                    break;
                }
            }
            if(holdBlackPix){
                break;
            }
            topLine = topLine+1;

        }
        if(topLine == h){
            return originBitmap;
        }
        holdBlackPix = false;
        // The bottom scan stops above row 0, which is enough because the top scan already found
        // content.
        for(int i = h-1; i>0; i--){
            for(int j=0; j<w; j++){
                if(originBitmap.getPixel(j, i) != 0){
                    holdBlackPix = true;
                    break;
                }
            }
            if(holdBlackPix){
                break;
            }
            buttomLine = buttomLine+1;

        }

        Bitmap mBitmap = Bitmap.createBitmap(originBitmap, 0, topLine, originBitmap.getWidth(), originBitmap.getHeight()-topLine-buttomLine);

        return mBitmap;
    }


    private static Bitmap setBitmapTopMargin(Bitmap bitmap, int yPixel) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap mBitmap = Bitmap.createBitmap(w, h + yPixel, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap);

        // yPixel must be positive here, because createBitmap rejects a zero height for the white
        // strip.
        Bitmap bitmap1 = Bitmap.createBitmap(w, yPixel, Bitmap.Config.ARGB_8888);
        bitmap1.eraseColor(0xffffffff);
        canvas.drawBitmap(bitmap1,0,0,null);
        canvas.drawBitmap(bitmap,0,bitmap1.getHeight(),null);
        return mBitmap;
    }

    public static Bitmap setBitmapItalic(Bitmap bitmap){
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // x is shifted by -0.2 times y, so lower rows move left relative to upper ones and glyphs
        // lean right, widening the bitmap by about a fifth of its height.
        matrix.setSkew(-0.2f, 0);
        Bitmap bmp1 = Bitmap.createBitmap(bitmap, 0, 0 ,bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        matrix = new Matrix();
        // A uniform scale brings the width back to the original, so height shrinks by the same
        // ratio: 384x30 skews to about 390 wide, then scales by about 0.985 to about 384x29.
        float scale = (float)bitmap.getWidth()/bmp1.getWidth();
        matrix.postScale(scale, scale);
        Bitmap bmp2 = Bitmap.createBitmap(bmp1, 0, 0, bmp1.getWidth(), bmp1.getHeight(), matrix, true);
        return bmp2;
    }


}
