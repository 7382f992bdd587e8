/*
 * Holds one receipt line's content together with the ContentAttr it owns, and carries both across
 * processes as a Parcelable. The attribute setters simply forward to that object. setText splits
 * text at line breaks, and setPicture converts an ARGB_8888 bitmap into packed 1-bit rows. The
 * Parcel constructor must read fields in exactly the order writeToParcel writes them: text,
 * picture, feed, the four font values, then the attribute ints, with enums as ordinals.
 */
package com.cylalix.smartpos.printerreceipt;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One receipt line: text, a picture or a paper feed, with its own copy of the attributes.
 * A picture is kept in printer format: rows of (width + 7) / 8 bytes, most significant bit first,
 * a set bit for a dark dot.
 */
public class LineObject implements Parcelable {
    /**
     * Lets Parcel rebuild a line through the private constructor.
     */
    public static final Creator<LineObject> CREATOR = new Creator<LineObject>() {
        public LineObject createFromParcel(Parcel in) {
            return new LineObject(in);
        }

        public LineObject[] newArray(int size) {
            return new LineObject[size];
        }
    };

    /**
     * Created once and changed in place, so getContentAttr returns the live object that the
     * setters below modify.
     */
    private final ContentAttr contentAttr;
    private List<String> text;
    private byte[] picture;
    private int feedPaperMm;

    public LineObject() {
        this.contentAttr = new ContentAttr();
        this.text = null;
        this.picture = null;
        this.feedPaperMm = 0;
    }

    private LineObject(Parcel in) {
        this.contentAttr = new ContentAttr();
        // createStringArrayList and createByteArray return null when null was written, so a line
        // without text or picture keeps null rather than gaining an empty list or array.
        this.text = in.createStringArrayList();
        this.picture = in.createByteArray();
        this.feedPaperMm = in.readInt();
        this.contentAttr.setFontLibrary(in.readString(), in.readString(), in.readString(), in.readInt());
        // Each ordinal indexes values() directly; a value out of range throws
        // ArrayIndexOutOfBoundsException.
        this.contentAttr.setTextSize(EFontSize.values()[in.readInt()]);
        this.contentAttr.setHorizontalAlign(EAlign.values()[in.readInt()]);
        // The boolean travels as an int, and any nonzero value reads back as true.
        this.contentAttr.setBoldStyle(in.readInt() != 0);
        this.contentAttr.setLineSpace(in.readInt());
        this.contentAttr.setGrayscale(EGrayscale.values()[in.readInt()]);
        this.contentAttr.setLeftMargin(in.readInt());
        this.contentAttr.setPicWidth(in.readInt());
        this.contentAttr.setPicHeight(in.readInt());
    }

    public ContentAttr getContentAttr() {
        return contentAttr;
    }

    public void setFontLibrary(String path, String pathB, String charsetName, int libSize) {
        contentAttr.setFontLibrary(path, pathB, charsetName, libSize);
    }

    public void setTextSize(EFontSize textSize) {
        contentAttr.setTextSize(textSize);
    }

    public void setHorizontalAlign(EAlign alignment) {
        contentAttr.setHorizontalAlign(alignment);
    }

    public void setBoldStyle(boolean bold) {
        contentAttr.setBoldStyle(bold);
    }

    public void setLineSpace(int pixel) {
        contentAttr.setLineSpace(pixel);
    }

    public void setGrayscale(EGrayscale grayscale) {
        contentAttr.setGrayscale(grayscale);
    }

    public void setLeftMargin(int leftMargin) {
        contentAttr.setLeftMargin(leftMargin);
    }

    public void setPicWidth(int width) {
        contentAttr.setPicWidth(width);
    }

    public void setPicHeight(int height) {
        contentAttr.setPicHeight(height);
    }

    public int getFeedPaperMm() {
        return feedPaperMm;
    }

    public void setFeedPaperMm(int feedPaperMm) {
        this.feedPaperMm = feedPaperMm;
    }

    /**
     * The text is held split at its line breaks.
     */
    public List<String> getText() {
        return text;
    }

    public void setText(String content) {
        // A limit of -1 keeps trailing empty strings, so "a\n" gives ["a", ""] and "" gives [""].
        // A null content throws NullPointerException. Copying into an ArrayList makes the list
        // resizable.
        this.text = new ArrayList<>(Arrays.asList(content.split("\n", -1)));
    }

    public byte[] getPicture() {
        return picture;
    }

    public ReceiptResult setPicture(Bitmap bitmap) {
        // Any other config is rejected before a pixel is read, and the previous picture is kept.
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            return ReceiptResult.ERROR_PIC_FORMAT;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Widths over 384 dots are rejected, matching the 384-dot printhead that PrintElement's
        // note gives.
        if (width > 384) {
            return ReceiptResult.ERROR_PIC_WIDTH;
        }
        if (width <= 0 || height <= 0) {
            return ReceiptResult.ERROR_PIC_CONVERT;
        }
        // Each row is padded to whole bytes. For example, a width of 10 gives (10 + 7) / 8 = 2
        // bytes, and the last 6 bits stay 0, which is white.
        int rowBytes = (width + 7) / 8;
        byte[] data = new byte[rowBytes * height];
        // One row buffer is reused for every y, so only width ints are held at a time instead of
        // the whole image.
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int color = row[x];
                int alpha = (color >>> 24) & 0xff;
                // Luminance uses weights of 30, 59 and 11 percent. Pure red gives 255 * 30 / 100 =
                // 76, which is below 128 and prints dark, while white gives 255 and stays blank.
                int gray = (((color >> 16) & 0xff) * 30 + ((color >> 8) & 0xff) * 59 + (color & 0xff) * 11) / 100;
                // A dot is set only when the pixel is at least half opaque and darker than
                // mid-gray, so transparent pixels stay white whatever their color.
                if (alpha >= 128 && gray < 128) {
                    // Bit 7 of each byte is the leftmost dot. For example, x = 9 sets 0x80 >> 1 =
                    // 0x40 in byte 1 of the row.
                    data[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        // The picture is replaced only after the whole conversion succeeds. picWidth and picHeight
        // are not touched here and keep whatever their setters stored.
        this.picture = data;
        return ReceiptResult.RECEIPT_OK;
    }

    /**
     * Drops the content; the attributes stay.
     */
    public void clear() {
        this.text = null;
        this.picture = null;
        this.feedPaperMm = 0;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor field for field.
        dest.writeStringList(text);
        dest.writeByteArray(picture);
        dest.writeInt(feedPaperMm);
        dest.writeString(contentAttr.getFontLibAbsolutePath());
        dest.writeString(contentAttr.getFontBoldLibAbsolutePath());
        dest.writeString(contentAttr.getFontLibCharsetName());
        dest.writeInt(contentAttr.getFontLibSize());
        dest.writeInt(contentAttr.getTextSize().ordinal());
        dest.writeInt(contentAttr.getHorizontalAlign().ordinal());
        dest.writeInt(contentAttr.isBoldStyle() ? 1 : 0);
        dest.writeInt(contentAttr.getLineSpace());
        dest.writeInt(contentAttr.getGrayscale().ordinal());
        dest.writeInt(contentAttr.getLeftMargin());
        dest.writeInt(contentAttr.getPicWidth());
        dest.writeInt(contentAttr.getPicHeight());
    }
}
