/*
 * Holds the formatting attributes of one receipt line as mutable fields with defaults. These cover
 * a regular and a bold font library with their charset and size, text size, alignment, bold, line
 * spacing and darkness, plus a picture's left margin and size. LineObject owns one instance and
 * copies every field into and out of a Parcel in a fixed order. A field added here must also be
 * added to both its Parcel constructor and writeToParcel.
 */
package com.cylalix.smartpos.printerreceipt;

/**
 * Attributes of a receipt line: font library, text size, alignment, style and, for pictures, the
 * left margin and size in dots.
 */
public class ContentAttr {
    private String fontLibAbsolutePath = "";
    private String fontBoldLibAbsolutePath = "";
    /**
     * Default charset name, kept until setFontLibrary replaces it.
     */
    private String fontLibCharsetName = "GBK";
    /**
     * The default library size of 24 equals the height of EFontSize.NORMAL, the default text size.
     */
    private int fontLibSize = 24;
    private EFontSize textSize = EFontSize.NORMAL;
    private EAlign horizontalAlign = EAlign.LEFT;
    private boolean boldStyle = false;
    /**
     * Spacing in pixels, as LineObject's setLineSpace names its argument; 0 by default.
     */
    private int lineSpace = 0;
    private EGrayscale grayscale = EGrayscale.NORMAL;
    /**
     * Picture placement and size in dots; all stay 0 until their setters are called.
     */
    private int leftMargin = 0;
    private int picWidth = 0;
    private int picHeight = 0;

    /**
     * Sets all four font-library values together with no checks. Null paths or a null charset are
     * stored as given and later parcelled as null.
     */
    public void setFontLibrary(String path, String pathB, String charsetName, int libSize) {
        this.fontLibAbsolutePath = path;
        this.fontBoldLibAbsolutePath = pathB;
        this.fontLibCharsetName = charsetName;
        this.fontLibSize = libSize;
    }

    public String getFontLibAbsolutePath() {
        return fontLibAbsolutePath;
    }

    public String getFontBoldLibAbsolutePath() {
        return fontBoldLibAbsolutePath;
    }

    public String getFontLibCharsetName() {
        return fontLibCharsetName;
    }

    public int getFontLibSize() {
        return fontLibSize;
    }

    public EFontSize getTextSize() {
        return textSize;
    }

    public void setTextSize(EFontSize textSize) {
        this.textSize = textSize;
    }

    public EAlign getHorizontalAlign() {
        return horizontalAlign;
    }

    public void setHorizontalAlign(EAlign horizontalAlign) {
        this.horizontalAlign = horizontalAlign;
    }

    public boolean isBoldStyle() {
        return boldStyle;
    }

    public void setBoldStyle(boolean boldStyle) {
        this.boldStyle = boldStyle;
    }

    public int getLineSpace() {
        return lineSpace;
    }

    public void setLineSpace(int lineSpace) {
        this.lineSpace = lineSpace;
    }

    public EGrayscale getGrayscale() {
        return grayscale;
    }

    public void setGrayscale(EGrayscale grayscale) {
        this.grayscale = grayscale;
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public void setLeftMargin(int leftMargin) {
        this.leftMargin = leftMargin;
    }

    public int getPicWidth() {
        return picWidth;
    }

    public void setPicWidth(int picWidth) {
        this.picWidth = picWidth;
    }

    public int getPicHeight() {
        return picHeight;
    }

    public void setPicHeight(int picHeight) {
        this.picHeight = picHeight;
    }
}
