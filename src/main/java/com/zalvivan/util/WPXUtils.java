/*
 * Builds printer instruction byte arrays and prepares bitmaps for a 384-pixel print width. Each
 * addSuffix2 helper hands an instruction constant and its parameter bytes to
 * addSuffix2Instructions, and sumByteArray joins several such arrays into one buffer. Image
 * helpers fit a bitmap to 384 pixels (repairBitmap, zoomBitmap), binarize it with a searched
 * threshold (convertBlackWhite), and turn pixels into bits, either through bit strings in
 * decodeBitmap or eight pixels per byte with the first pixel in the high bit in the convertToBytes
 * pair. Two reflection helpers bond or unbond a Bluetooth device. All methods are static and keep
 * no state.
 */
package com.zalvivan.util;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class WPXUtils {

    // 调试日志输出
    public static void log(String TAG, String msg) {
        Log.d(TAG, msg);
    }

    /**
     * 向右偏移多少个像素（0.1mm）
     *
     * @param buf 0.1mm
     * @return
     */
    public static final byte[] addSuffix2RightSpacing(byte buf) {
        // Each addSuffix2 helper returns a new array: the instruction constant followed by its
        // parameter bytes in argument order.
        return addSuffix2Instructions(
                GeneralAttributes.INSTRUCTIONS_ESC_RIGHT_SPACING, buf);
    }

    /**
     * 设置绝对位置（0.1mm）
     *
     * @param x
     * @param y
     * @return
     */
    public static final byte[] addSuffix2AbsolutePosition(byte x,byte y) {
        return addSuffix2Instructions(
                GeneralAttributes.INSTRUCTIONS_ESC_ABSOLUTE_POSITION, x,y);
    }


    /**
     * 设置相对位置
     * @param x
     * @param y
     * @return
     */
    public static final byte[] addSuffix2RelativePosition(byte x,byte y) {
        return addSuffix2Instructions(
                GeneralAttributes.INSTRUCTIONS_ESC_RELATIVE_POSITION, x,y);
    }



    /**
     * 字符间的自定义间距（0.1毫米）
     *
     * @param buf 0.1毫米数
     * @return
     */
    public static final byte[] addSuffix2StandardSpacing(byte buf) {
        return addSuffix2Instructions(
                GeneralAttributes.INSTRUCTIONS_ESC_STANDARD_SPACING_CUSTOM,
                buf);
    }

    /**
     * 前进n(<=255)行
     *
     * @param buf
     * @return
     */
    public static final byte[] addSuffix2Paper(byte buf) {
        return addSuffix2Instructions(
                GeneralAttributes.INSTRUCTIONS_ESC_PAPER, buf);
    }

    /**
     * 后退n（<=100）行
     *
     * @param buf
     * @return
     */
    public static final byte[] addSuffix2BackPaper(byte buf) {
        return addSuffix2Instructions(
                GeneralAttributes.INSTRUCTIONS_ESC_BACK_PAPER, buf);
    }

    /**
     * 设置字符放大倍数
     *
     * @param buf
     * @return
     */
    public static final byte[] addSuffix2CharacterSize(byte buf) {
        return addSuffix2Instructions(
                GeneralAttributes.INSTRUCTIONS_GS_CHARACTER_SIZE, buf);
    }

    /* 设置左侧空白区域 范围 ：0-255 默认左侧为0 宽度 */
    public static final byte[] addSuffix2LeftBlank(byte leftb, byte lefth) {
        return addSuffix2Instructions(
                GeneralAttributes.INSTRUCTIONS_GS_LEFT_BLANK, leftb,lefth);
    }

    /**
     * 缩写切纸刀名称（该方法不可用，请用addSuffix2CuttingPaper代替）
     *
     * @param buf
     * @return
     */
    @Deprecated
    public static final byte[] addSuffix2Cutting(byte buf) {
        return addSuffix2Instructions(
                GeneralAttributes.INSTRUCTIONS_GS_MODEL_CUTTING, buf);
    }


    /**
     * 切纸
     *
     * @param buf
     * @return
     */
    @Deprecated
    public static final byte[] addSuffix2CuttingPaper(byte buf) {
        return addSuffix2Instructions(
                GeneralAttributes.INSTRUCTIONS_GS_MODEL_CUTTING_PAPER, buf);
    }

    /**
     * Two parameter bytes, appended buf first and then hbuf.
     */
    public static final byte[] addSuffix2PrintWidth(byte buf,byte hbuf) {
        return addSuffix2Instructions(
                GeneralAttributes.INSTRUCTIONS_GS_PRINT_WIDTH, buf,hbuf);
    }

    public static final byte[] addSuffix2CodeHeight(byte buf) {
        return addSuffix2Instructions(
                GeneralAttributes.INSTRUCTIONS_GS_CODE_HEIGHT, buf);
    }

    public static final byte[] addSuffix2CharacterSpacing(byte buf,byte hbuf) {
        return addSuffix2Instructions(
                GeneralAttributes.INSTRUCTIONS_FS_CHARACTER_SPACING, buf,hbuf);
    }

    /**
     * Appends the parameter bytes to the instruction bytes.
     *
     * @param instructions
     * @param buf
     * @return the instructions unchanged if buf is null
     */
    public static final byte[] addSuffix2Instructions(byte[] instructions,
                                                      byte... buf) {
        // Only an explicit null array skips the copy; a varargs call with no extra arguments
        // passes an empty array and still yields a fresh copy of instructions.
        if (buf != null) {
            // instructions must be non-null here; e.g. 3 instruction bytes plus 2 parameters give
            // a 5-byte array with the parameters at indexes 3 and 4.
            byte[] data = new byte[instructions.length + buf.length];
            int i = 0;
            for (byte b : instructions) {
                data[i++] = b;
            }
            for (byte b : buf) {
                data[i++] = b;
            }
            return data;
        }
        // The caller's own array is returned, so later writes to it also show in the result.
        return instructions;
    }

    /**
     * Reads a signed Java byte as its unsigned value 0..255: 127 stays 127, while -1 becomes 256 +
     * -1 = 255 and -128 becomes 128.
     */
    public static int getInt2Byte(byte uInt8Array) {
        int uInt8 = 0;

        if (uInt8Array >= 0) uInt8 = uInt8Array;
        else uInt8 = 256 + uInt8Array;
        return uInt8;
    }

    /**
     * 多个byte[]数组相加, null数组跳过
     * @return new byte[]，长度为各数组长度之和
     */
    public static byte[] sumByteArray(byte[]... bs) {
        // First pass totals the lengths of the non-null arrays, e.g. {1,2}, null, {3} gives 3;
        // calling with no arguments gives an empty array.
        int len = bs.length;
        int count = 0;
        int i;
        for (i = 0; i < len; i++) {
            if (bs[i] != null) {
                count += bs[i].length;
            }
        }
        byte[] buffer = new byte[count];
        // count is reused as the write position for the copy pass.
        count = 0;
        for (i = 0; i < len; i++) {
            byte[] temp = bs[i];
            if (temp != null) {
                for (byte j : temp) {
                    buffer[count++] = j;
                }
            }
        }
        return buffer;
    }

    //rgb565 to mono
    public static int convertToBytes16(short[] bufin, byte[] bufout) {
        int i, nret;
        // One output byte per 8 input pixels; a trailing group shorter than 8 is dropped, e.g. 20
        // pixels give 2 bytes and the last 4 are ignored. bufout must hold at least length/8
        // bytes.
        nret = bufin.length / 8;
        byte bdata;
        for (i = 0; i < nret; i++) {
            bdata = getByte16(bufin, i * 8);
            bufout[i] = bdata;
        }
        return nret;
    }

    /**
     * Packs pixels noffet..noffet+7 into one byte, first pixel in bit 7, with a 1 bit for a dark
     * pixel.
     */
    public static byte getByte16(short[] bufin, int noffet) {
        int i;
        short iB;
        byte bdata = 0;

        for (i = 0; i < 8; i++) {
            // Each channel is scaled to 0..255 before weighting, so this weighted sum is compared
            // only against the fixed 18000 cutoff.
            iB = (short) ((((bufin[i + noffet] & 0xF800) >> 8) * 38 + ((bufin[i + noffet] & 0x07E0) >> 3) * 75
                    + ((bufin[i + noffet] & 0x001F) << 3) * 15));
            // Channels expand to at most 248, 252 and 248, so the sum tops out at 248*38 + 252*75
            // + 248*15 = 32044 and fits the short; white 0xFFFF gives 32044 and leaves the bit 0,
            // black 0x0000 gives 0 and sets it.
            if (iB > 18000)
            {
                // light pixel: bit stays 0
            } else {
                bdata = (byte) (bdata | ((short) 1 << (7 - i)));
            }
        }
        return bdata;
    }

    /**
     * 灰度化
     *
     * @param bufin
     * @param bufout
     * @param nByte
     * @return
     */
    public static int convertToBytes(byte[] bufin, byte[] bufout, int nByte) {
        int i, nret;
        // nByte is the number of bytes per pixel and each output byte covers 8 pixels, e.g. 4-byte
        // pixels in a 100-byte buffer give 100/32 = 3 bytes and the last 4 input bytes are
        // ignored.
        nret = bufin.length / (nByte * 8);
        byte bdata;
        for (i = 0; i < nret; i++) {
            bdata = getByte(bufin, i * 8 * nByte, nByte);
            bufout[i] = bdata;
        }
        return nret;
    }


    public static byte getByte(byte[] bufin, int noffet, int nByte) {
        int i;
        int iB;
        byte bdata = 0;

        for (i = 0; i < 8; i++) {
            // Only the first byte of each pixel is read and all three weights apply to it, so iB
            // is 100 times that byte; with the 12800 cutoff a value of 128 gives 12800 and is
            // dark, while 129 gives 12900 and is light.
            iB = 30 * (bufin[i * nByte + noffet] & 0x00FF)
                    + 59 * (bufin[i * nByte + noffet] & 0x00FF)
                    + 11 * (bufin[i * nByte + noffet] & 0x00FF);
            if (iB > 12800)
            {
                // light pixel: bit stays 0
            } else {
                bdata = (byte) (bdata | ((short) 1 << (7 - i)));
            }
        }
        return bdata;
    }


    public static Bitmap zoomBitmap(Bitmap bmp, int width, int height) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        // Factors are target over source per axis, so the aspect ratio can change: 200x100 to
        // 384x96 gives 1.92 and 0.96.
        float x = width * 1.0f / w;
        float y = height * 1.0f / h;
        return zoomBitmap(bmp, x, y);
    }

    /**
     * 调整图片打印宽度与打印纸对齐，默认居中
     * @param bmp
     * @return
     */
    public static Bitmap repairBitmap(Bitmap bmp) {
        return repairBitmap(bmp, 1);
    }

	/**
	 * 调整图片打印宽度与打印纸对齐
	 *
	 * @param bmp
	 * @param gravity 对齐方式：1 居中，2 靠右，其他值靠左
	 * @return
	 */
    public static Bitmap repairBitmap(Bitmap bmp, int gravity) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        Bitmap targetBmp;
        // Images at least 384 wide are scaled to 384 width keeping their aspect ratio, and gravity
        // is ignored; narrower ones are never scaled.
        if (w >= 384) {
            return zoomBitmap(bmp);
        } else {
            // Narrower images are drawn unscaled onto a 384-wide white canvas of the same height.
            targetBmp = Bitmap.createBitmap(384, h, Bitmap.Config.ARGB_8888);
            Canvas targetCanvas = new Canvas(targetBmp);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            targetCanvas.drawColor(Color.WHITE);
            int left = 0;
            // For w = 300: centred starts at (384 - 300) / 2 = 42, right-aligned at 84, any other
            // gravity at 0.
            if (gravity == 1) {
                left = (384 - w) / 2;
            } else if (gravity == 2){
				left = 384 - w;
			}
            targetCanvas.drawBitmap(bmp, left, 0, paint);
            return targetBmp;
        }
    }

    public static Bitmap zoomBitmap(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        float x = 1f;
        // Only images wider than 384 shrink, both axes by the same factor, e.g. 768x200 becomes
        // 384x100; narrower ones are not enlarged.
        if (w <= 384) {
            x = 1f;
        } else {
            x = 384f / w;
        }
        float y = x;
        return zoomBitmap(bmp, x, y);
    }

    public static Bitmap zoomBitmap(Bitmap bmp, float wFloat, float hFloat) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(wFloat, hFloat); //长和宽放大缩小的比例
        // resize the Bitmap
        final Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
        int ww = resizeBmp.getWidth();
        int hh = resizeBmp.getHeight();
        Bitmap targetBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas targetCanvas = new Canvas(targetBmp);
        targetCanvas.drawColor(0xffffffff);
        targetCanvas.drawBitmap(resizeBmp, new Rect(0, 0, ww, hh), new Rect(
                0, 0, ww, hh), null);
        // The returned bitmap is the matrix-scaled, filtered copy, roughly w*wFloat by h*hFloat in
        // size.
        return resizeBmp;
    }

    /**
     * 二值化（黑白化）
     *
     * @param bitmap
     * @return
     */
    public static Bitmap convertBlackWhite(Bitmap bitmap) {
        // 得到图形的宽度和长度
        int width = bitmap.getWidth();
        // Binarizes with the threshold that maximises between-class variance, searched between the
        // mean of the darker pixels and the mean of the lighter ones.
        int height = bitmap.getHeight();
        // 创建二维像素点图像
        int[][] pixels = new int[width][height];
        // 二维灰度图像
        int[][] gray = new int[width][height];
        // 像素点颜色值
        int pixelsR;
        int pixelsG;
        int pixelsB;
        //像素点颜色值（灰度计算）
        int pixelGray;
        //前景灰度总和
        int front = 0;
        //背景灰度总和
        int back = 0;
        // 前景灰度值（rgb都是）
        int gray0;
        // 背景灰度值（rgb都是）
        int gray1;
        //总的灰度值大小
        int graysum = 0;
        //总的灰度平均值
        int graymean = 0;
        //背景像素数
        int lineburia = 0;
        //前景像素数
        int mean = 0;
        //前景灰度平均值
        float frontvalue;
        //背景灰度平均值
        float backvalue;
        //当前门限下的前景、背景平均值
        int frontmean = 0;
        int backmean = 0;
        //平均值与总平均值之差
        int gf;
        //方差集合
        float[] g = new float[256];
        float max = 0;
        int index = 0;
        // 从x=1, y=1开始扫描
        for (int i = 1; i < width; i++) {
            for (int j = 1; j < height; j++) {
                // 获取该点的像素的RGB的颜色值
                pixels[i][j] = bitmap.getPixel(i, j);
                // 取得RGB颜色
                pixelsR = Color.red(pixels[i][j]);
                pixelsG = Color.green(pixels[i][j]);
                pixelsB = Color.blue(pixels[i][j]);
                // 像素点灰度值
                pixelGray = (int) ((pixelsR * 0.3) + (pixelsG * 0.59) + (pixelsB * 0.11));
                // Gray is replicated into the three low bytes, so the later & 0xFF reads the gray
                // value back.
                gray[i][j] = pixelGray << 16 | pixelGray << 8 | pixelGray;
                graysum += pixelGray;
            }
        }
        // Integer mean over all pixels; a mean of 0 returns the input bitmap itself instead of a
        // new one.
        graymean = graysum / (width * height);
        if (graymean == 0) {
            return bitmap;
        }
        //用OSTU算法计算阀值
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                // This first split at the overall mean only sets the range for the threshold
                // search.
                gray0 = gray[i][j] & 0xFF;
                // 小于门限的为背景
                if (gray0 < graymean) {
                    back += gray0;
                    lineburia++;
                } else {
                    //大于门限的为前景
                    front += gray0;
                    mean++;
                }
            }
        }
        // Both divisions are between ints, so each class mean is truncated before becoming a
        // float, e.g. 5000 / 40 = 125.
        frontvalue = front / mean;
        backvalue = back / lineburia;
        float f1;
        float f2;
        float dg;
        //f(门限)
        for (int i = (int) backvalue; i < (int) frontvalue + 1; i++) {
            front = mean = back = lineburia = 0;
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    gray1 = gray[x][y] & 0xFF;
                    if (gray1 < i + 1) {
                        back += gray1;
                        lineburia++;
                    } else {
                        front += gray1;
                        mean++;
                    }
                }
            }
            // An empty foreground counts as mean 0 instead of dividing by zero.
            frontmean = mean == 0 ? 0 : front / mean;
            backmean = back / lineburia;
            // f1 and f2 are the class shares of all pixels; dg sums each share times its squared
            // distance from the overall mean, and the search keeps the largest.
            f1 = (float) lineburia / (width * height);
            f2 = (float) mean / (width * height);
            gf = backmean - graymean;
            //dg:方差,g:所有方差集合
            dg = f1 * gf * gf;
            gf = frontmean - graymean;
            dg += f2 * gf * gf;
            g[i - (int) backvalue] = dg;
        }
        max = g[0];
        index = 0;
        // Strict < keeps the first candidate on ties; the chosen threshold is index + backvalue.
        for (int i = 1; i < (int) frontvalue - backvalue + 1; i++) {
            if (max < g[i]) {
                max = g[i];
                index = i;
            }
        }

        // Output is a new ARGB_4444 bitmap of the same size, painted point by point: gray below
        // the threshold black, all else white.
        Bitmap newB = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(newB);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);//实心
        paint.setStrokeWidth(1);

        Paint p = new Paint();
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.FILL);//实心
        p.setStrokeWidth(1);

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                gray0 = gray[x][y] & 0xFF;
                if (gray0 < (index + (int) backvalue)) {
                    canvas.drawPoint(x, y, paint);
                } else {
                    canvas.drawPoint(x, y, p);
                }
            }
        }
        return newB;
    }

    /**
     * Returns true when already bonded and right after the reflective createBond call, whose own
     * result is ignored; false for null or any reflection failure, which is only printed.
     */
    public static boolean bondDevice(BluetoothDevice btDevice) {
        log("", "bondDevice");
        if (btDevice != null) {
            try {
                if (btDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                    Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
                    createBondMethod.invoke(btDevice);
                    return true;
                } else {
                    return true;
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Calls removeBond through reflection only for a bonded device; true after that call, false
     * when the device is null, not bonded, or reflection fails.
     */
    public static boolean unpairDevice(BluetoothDevice btDevice) {
        log("", "unpairDevice");
        if (btDevice != null) {
            Method m = null;
            try {
                if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    m = btDevice.getClass()
                            .getMethod("removeBond", (Class[]) null);
                    m.invoke(btDevice, (Object[]) null);
                    return true;
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();

            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * 按行解码bitmap
     *
     * @param bmp
     * @return
     */
    public static byte[] decodeBitmap(Bitmap bmp) {
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();

        List<String> list = new ArrayList<String>(); //binaryString list
        StringBuffer sb;

        // Rows are padded with '0' bits to a multiple of 8, e.g. width 100 leaves 100 % 8 = 4, so
        // 4 zeros are appended for 104 bits, 13 bytes.
        int bitLen = bmpWidth / 8;
        int zeroCount = bmpWidth % 8;

        String zeroStr = "";
        if (zeroCount > 0) {
            bitLen = bmpWidth / 8 + 1;
            for (int i = 0; i < (8 - zeroCount); i++) {
                zeroStr = zeroStr + "0";
            }
        }

        for (int i = 0; i < bmpHeight; i++) {
            sb = new StringBuffer();
            for (int j = 0; j < bmpWidth; j++) {
                int color = bmp.getPixel(j, i);

                // Alpha is ignored; a pixel is white, bit 0, only when red, green and blue all
                // exceed 160, so (200,200,150) becomes a 1 bit.
                int r = (color >> 16) & 0xff;
                int g = (color >> 8) & 0xff;
                int b = color & 0xff;

                // if color close to white，bit='0', else bit='1'
                if (r > 160 && g > 160 && b > 160)
                    sb.append("0");
                else
                    sb.append("1");
            }
            if (zeroCount > 0) {
                sb.append(zeroStr);
            }
            list.add(sb.toString());
        }

        List<String> bmpHexList = ConvertUtil.binaryListToHexStringList(list);
        // The header is this fixed prefix, then width in bytes and height in rows, each as one
        // two-digit hex byte followed by 00.
        String commandHexString = "1D763000";
        String widthHexString = Integer
                .toHexString(bmpWidth % 8 == 0 ? bmpWidth / 8
                        : (bmpWidth / 8 + 1));
        // Width in bytes must fit two hex digits (up to 255, so up to 2040 pixels) and height up
        // to 255 rows; larger images log an error and return null. Example: 384x100 gives 48 = 30
        // and 100 = 64, header 1D76300030006400.
        if (widthHexString.length() > 2) {
            Log.e("decodeBitmap error", "宽度超出 width is too large");
            return null;
        } else if (widthHexString.length() == 1) {
            widthHexString = "0" + widthHexString;
        }
        widthHexString = widthHexString + "00";

        String heightHexString = Integer.toHexString(bmpHeight);
        if (heightHexString.length() > 2) {
            Log.e("decodeBitmap error", "高度超出 height is too large");
            return null;
        } else if (heightHexString.length() == 1) {
            heightHexString = "0" + heightHexString;
        }
        heightHexString = heightHexString + "00";

        List<String> commandList = new ArrayList<String>();
        commandList.add(commandHexString + widthHexString + heightHexString);
        commandList.addAll(bmpHexList);

        // The header string comes first in the list, followed by the rows in top-to-bottom order.
        return ConvertUtil.hexList2Byte(commandList);
    }
}
