/*
 * Holds a receipt as an ordered list of LineObjects, each a text line, a picture or a paper feed.
 * While building, style setters change a pending ContentAttr that addText copies into each new
 * text line. Text and picture adds together are capped at 524288 bytes (512 KB). For reading,
 * seekLineObject selects one line and the getters report that line's content and attributes. Only
 * the lines cross a Parcel.
 */
package com.cylalix.smartpos.printerreceipt;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReceiptObject implements Parcelable {
    public static final Creator<ReceiptObject> CREATOR = new Creator() {
        public Object createFromParcel(Parcel in) {
            return new ReceiptObject(in);
        }

        public Object[] newArray(int size) {
            return new ReceiptObject[size];
        }
    };
    /**
     * Null until seekLineObject selects a line; every getter that reads it needs a valid seek
     * first.
     */
    private LineObject currentLine;
    /**
     * Pending attributes for lines added later; setters never touch lines already added. Null
     * after a seek or after unparceling.
     */
    private ContentAttr contentAttr;
    private final List<LineObject> lines;
    /**
     * Running byte count of text and picture data added so far; feed lines add nothing.
     */
    private int totalSize;

    void setFontLibrary(String path, String pathB, String chartsetName, int libSize) {
        if (!path.isEmpty() && !chartsetName.isEmpty() && libSize > 0) {
            this.contentAttr.setFontLibrary(path, pathB, chartsetName, libSize);
        }
    }

    /**
     * Feed lines skip the size check and never fail.
     */
    ReceiptResult addFeedLine(int paperMm) {
        LineObject lineObject = new LineObject();
        lineObject.setFeedPaperMm(paperMm);
        this.lines.add(lineObject);
        return ReceiptResult.RECEIPT_OK;
    }

    void setLineSpace(int pixel) {
        this.contentAttr.setLineSpace(pixel);
    }

    String getFontLibAbsolutePath() {
        return this.currentLine.getContentAttr().getFontLibAbsolutePath();
    }

    String getFontLibCharsetName() {
        return this.currentLine.getContentAttr().getFontLibCharsetName();
    }

    EGrayscale getGrayscale() {
        return this.currentLine.getContentAttr().getGrayscale();
    }

    EAlign getHorizontalAlign() {
        return this.currentLine.getContentAttr().getHorizontalAlign();
    }

    int getLeftMargin() {
        return this.currentLine.getContentAttr().getLeftMargin();
    }

    int getLineSpace() {
        return this.currentLine.getContentAttr().getLineSpace();
    }

    int getPicHeight() {
        return this.currentLine.getContentAttr().getPicHeight();
    }

    int getPicWidth() {
        return this.currentLine.getContentAttr().getPicWidth();
    }

    byte[] getPicture() {
        return this.currentLine.getPicture();
    }

    List<String> getText() {
        return this.currentLine.getText();
    }

    EFontSize getTextSize() {
        return this.currentLine.getContentAttr().getTextSize();
    }

    boolean isBoldStyle() {
        return this.currentLine.getContentAttr().isBoldStyle();
    }

    int getLineObjectCount() {
        return lines.size();
    }

    public ReceiptObject() {
        this.currentLine = null;
        this.contentAttr = new ContentAttr();
        this.lines = new ArrayList<>(0);
        this.totalSize = 0;
    }

    String getFontBoldLibAbsolutePath() {
        return this.currentLine.getContentAttr().getFontBoldLibAbsolutePath();
    }

    /**
     * Rebuilds only the line list, since nothing else is written to the parcel, so the object
     * starts with no pending attributes and a size count of 0. Arrays.asList gives a fixed-size
     * list backed by the array.
     */
    private ReceiptObject(Parcel in) {
        this.currentLine = null;
        this.contentAttr = null;
        this.lines = Arrays.asList(in.createTypedArray(LineObject.CREATOR));
        this.totalSize = 0;
    }

    void setTextSize(EFontSize fontSize) {
        this.contentAttr.setTextSize(fontSize);
    }

    /**
     * Copies every pending attribute into a new line, so later setters affect only later lines.
     * Size is counted in bytes of the font charset: with one byte per character, 100 characters on
     * top of 524200 stored bytes gives 524300, so the call returns ERROR_CONTENT_SIZE and adds
     * nothing.
     */
    ReceiptResult addText(String content) {
        if (content.isEmpty()) {
            return ReceiptResult.ERROR_CONTENT_EMPTY;
        }
        LineObject lineObject = new LineObject();
        lineObject.setFontLibrary(this.contentAttr.getFontLibAbsolutePath(), this.contentAttr.getFontBoldLibAbsolutePath(), this.contentAttr.getFontLibCharsetName(), this.contentAttr.getFontLibSize());
        lineObject.setTextSize(this.contentAttr.getTextSize());
        lineObject.setHorizontalAlign(this.contentAttr.getHorizontalAlign());
        lineObject.setBoldStyle(this.contentAttr.isBoldStyle());
        lineObject.setLineSpace(this.contentAttr.getLineSpace());
        lineObject.setGrayscale(this.contentAttr.getGrayscale());
        int length = this.calculateTextLength(content);
        int checkLength = this.totalSize + length;
        if (checkLength > 524288) {
            lineObject.clear();
            return ReceiptResult.ERROR_CONTENT_SIZE;
        }
        lineObject.setText(content);
        this.lines.add(lineObject);
        this.totalSize = checkLength;
        return ReceiptResult.RECEIPT_OK;
    }

    /**
     * Counts bytes in the font library's charset, not characters, using the pending attributes if
     * present and the selected line's otherwise. An unknown charset name is logged and counts as 0
     * bytes.
     */
    int calculateTextLength(String content) {
        if (content.isEmpty()) {
            return 0;
        }
        try {
            if (this.contentAttr != null) {
                return content.getBytes(this.contentAttr.getFontLibCharsetName()).length;
            }
            return content.getBytes(this.currentLine.getContentAttr().getFontLibCharsetName()).length;
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            ReceiptLogger.logError(unsupportedEncodingException.getMessage(), unsupportedEncodingException.getCause());
            return 0;
        }
    }

    // Uses the pending attributes while building, the current line's attributes after seeking.
    int getCurrentLineMaxCap() {
        // Font library size times 384, divided by the text size's width with integer division:
        // size 24 and width 16 give 24*384/16 = 576.
        if (this.contentAttr != null) {
            return (this.contentAttr.getFontLibSize() * 384) / (this.contentAttr.getTextSize().getWidth());
        }
        return (this.currentLine.getContentAttr().getFontLibSize() * 384) / (this.currentLine.getContentAttr().getTextSize().getWidth());
    }

    /**
     * Width plus left margin may not pass 384: width 380 with margin 10 gives 390 and
     * ERROR_PIC_WIDTH_POS. Conversion runs before the size check, and the check counts the
     * converted bytes from LineObject, not the bitmap's pixels. Pictures take only the pending
     * grayscale.
     */
    ReceiptResult addPicture(int leftMargin, Bitmap bitmap) {
        if (bitmap.getWidth() + leftMargin > 384) {
            return ReceiptResult.ERROR_PIC_WIDTH_POS;
        }
        LineObject lineObject = new LineObject();
        ReceiptResult result = lineObject.setPicture(bitmap);
        if (result != ReceiptResult.RECEIPT_OK) {
            lineObject.clear();
            return result;
        }
        int length = lineObject.getPicture().length;
        lineObject.setLeftMargin(leftMargin);
        lineObject.setPicWidth(bitmap.getWidth());
        lineObject.setPicHeight(bitmap.getHeight());
        lineObject.setGrayscale(this.contentAttr.getGrayscale());
        int total = this.totalSize + length;
        if (total > 524288) {
            lineObject.clear();
            return ReceiptResult.ERROR_CONTENT_SIZE;
        }
        this.lines.add(lineObject);
        this.totalSize = total;
        return ReceiptResult.RECEIPT_OK;
    }

    void setBoldStyle(boolean flag) {
        this.contentAttr.setBoldStyle(flag);
    }

    void setGrayscale(EGrayscale level) {
        this.contentAttr.setGrayscale(level);
    }

    int getFeedPaperMm() {
        return this.currentLine.getFeedPaperMm();
    }

    /**
     * An index outside 0..size-1 is ignored and keeps the earlier selection. A valid seek drops
     * the pending attributes for good, switching calculateTextLength and getCurrentLineMaxCap to
     * the selected line.
     */
    void seekLineObject(int lineIndex) {
        if (lineIndex >= 0 && lineIndex < this.lines.size()) {
            this.contentAttr = null;
            this.currentLine = this.lines.get(lineIndex);
        }
    }

    void setHorizontalAlign(EAlign alignment) {
        this.contentAttr.setHorizontalAlign(alignment);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes only the lines, which the private constructor reads back with LineObject.CREATOR.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.lines);
    }
}
