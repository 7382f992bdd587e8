/*
 * Maps each text size to a fixed character cell of width by height dots, always half as wide as it
 * is high. LineObject parcels the size by ordinal, so the three constants must keep their order.
 */
package com.cylalix.smartpos.printerreceipt;

/**
 * Text size as the width and height of one character cell, in dots.
 */
public enum EFontSize {
    SMALL(8, 16),
    NORMAL(12, 24),
    LARGE(16, 32);

    private final int width;
    private final int height;

    EFontSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
