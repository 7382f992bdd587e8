/*
 * Assembles a printable receipt through a fluent chain. Style setters change the pending
 * attributes of an internal ReceiptObject. Text, picture and feed writes append lines and record
 * their ReceiptResult. build then returns that object, or throws a ReceiptException carrying the
 * recorded failure, and clearBuilder starts over from an empty object.
 */
package com.cylalix.smartpos.printerreceipt;

import android.graphics.Bitmap;

public class ReceiptBuilder {
    private ReceiptObject receipt = new ReceiptObject();
    /**
     * Only the most recent write's result is kept, so a failed write followed by a successful one
     * still lets build succeed; style setters never change it.
     */
    private ReceiptResult lastResult = null;

    public ReceiptObject build() throws ReceiptException {
        // Null means nothing was written since creation or clearBuilder. The 2 is
        // ERROR_CONTENT_EMPTY's ordinal, as in the other branch, which also reports ordinals
        // rather than the negative error codes.
        if (this.lastResult == null) {
            throw new ReceiptException(2, ReceiptResult.ERROR_CONTENT_EMPTY.getMessage(), ReceiptResult.ERROR_CONTENT_EMPTY.getCause());
        } else if (this.lastResult == ReceiptResult.RECEIPT_OK) {
            return this.receipt;
        } else {
            throw new ReceiptException(this.lastResult.ordinal(), this.lastResult.getMessage(), this.lastResult.getCause());
        }
    }

    public int calculateTextLength(String string) {
        return this.receipt.calculateTextLength(string);
    }

    public ReceiptBuilder clearBuilder() {
        this.receipt = new ReceiptObject();
        this.lastResult = null;
        return this;
    }

    public int getCurrentLineMaxCap() {
        return this.receipt.getCurrentLineMaxCap();
    }

    public ReceiptBuilder setBoldStyle(boolean isBold) {
        this.receipt.setBoldStyle(isBold);
        return this;
    }

    public ReceiptBuilder setFeedPaperMm(int paperMm) {
        this.lastResult = this.receipt.addFeedLine(paperMm);
        return this;
    }

    public ReceiptBuilder setFontLibrary(String path, String pathB, String chartsetName, int libSize) {
        // An empty path or charset name, or a size of zero or less, is ignored silently and keeps
        // the earlier font library; pathB is not checked.
        if (!(path.isEmpty() || chartsetName.isEmpty() || libSize <= 0)) {
            this.receipt.setFontLibrary(path, pathB, chartsetName, libSize);
        }
        return this;
    }

    public ReceiptBuilder setGrayscale(EGrayscale level) {
        this.receipt.setGrayscale(level);
        return this;
    }

    public ReceiptBuilder setHorizontalAlign(EAlign alignment) {
        this.receipt.setHorizontalAlign(alignment);
        return this;
    }

    public ReceiptBuilder setLineSpace(int pixel) {
        this.receipt.setLineSpace(pixel);
        return this;
    }

    public ReceiptBuilder setTextSize(EFontSize fontSize) {
        this.receipt.setTextSize(fontSize);
        return this;
    }

    public ReceiptBuilder writeToBuf(String content) {
        this.lastResult = this.receipt.addText(content);
        return this;
    }

    public ReceiptBuilder writeToBuf(int leftMargin, Bitmap bitmap) {
        this.lastResult = this.receipt.addPicture(leftMargin, bitmap);
        return this;
    }
}
