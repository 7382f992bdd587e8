/*
 * Read-only view over a ReceiptObject. sizeofLineObjects gives the line count, lSeekLineObject
 * selects a line by index, and every other getter describes the selected line. A reader therefore
 * loops over indices, seeking before reading, since a getter called before any valid seek has no
 * line to read.
 */
package com.cylalix.smartpos.printerreceipt;

import java.util.List;

public class ReceiptParser {
    private final ReceiptObject receiptObject;

    public ReceiptParser(ReceiptObject receiptObject) {
        this.receiptObject = receiptObject;
    }

    /**
     * Once a line is selected, bytes are counted in that line's charset rather than the builder's
     * pending one.
     */
    public int calculateTextLength(String content) {
        return this.receiptObject.calculateTextLength(content);
    }

    public int getCurrentLineMaxCap() {
        return this.receiptObject.getCurrentLineMaxCap();
    }

    public int getFeedPaperMm() {
        return this.receiptObject.getFeedPaperMm();
    }

    public String getFontBoldLibAbsolutePath() {
        return this.receiptObject.getFontBoldLibAbsolutePath();
    }

    public String getFontLibAbsolutePath() {
        return this.receiptObject.getFontLibAbsolutePath();
    }

    public String getFontLibCharsetName() {
        return this.receiptObject.getFontLibCharsetName();
    }

    public EGrayscale getGrayscale() {
        return this.receiptObject.getGrayscale();
    }

    public EAlign getHorizontalAlign() {
        return this.receiptObject.getHorizontalAlign();
    }

    public int getLeftMargin() {
        return this.receiptObject.getLeftMargin();
    }

    public int getLineSpace() {
        return this.receiptObject.getLineSpace();
    }

    public int getPicHeight() {
        return this.receiptObject.getPicHeight();
    }

    public int getPicWidth() {
        return this.receiptObject.getPicWidth();
    }

    public byte[] getPicture() {
        return this.receiptObject.getPicture();
    }

    public List<String> getText() {
        return this.receiptObject.getText();
    }

    public EFontSize getTextSize() {
        return this.receiptObject.getTextSize();
    }

    public boolean isBoldStyle() {
        return this.receiptObject.isBoldStyle();
    }

    /**
     * An out-of-range index is ignored and leaves the earlier line selected, so callers keep the
     * index below sizeofLineObjects.
     */
    public void lSeekLineObject(int lineIndex) {
        this.receiptObject.seekLineObject(lineIndex);
    }

    public int sizeofLineObjects() {
        return this.receiptObject.getLineObjectCount();
    }
}
