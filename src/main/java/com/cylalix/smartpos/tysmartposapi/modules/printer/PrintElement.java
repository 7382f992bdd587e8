/*
 * An immutable text element that BitmapUtils reads through fixed getters: size 1, no bitmap, and
 * every style flag false. Only the text and the alignment differ between elements.
 */
package com.cylalix.smartpos.tysmartposapi.modules.printer;

import android.graphics.Bitmap;

/**
 * One element of a print job: a line of text with its alignment (1 left, 2 center, 3 right, as
 * BitmapUtils reads it). The callers lay out 32-character lines themselves, so text is drawn
 * plain at BitmapUtils' size 1 (16 dots): 32 monospace characters fit the 384-dot printhead.
 */
public class PrintElement {
    private final String text;
    private final int align;

    public PrintElement(String text) {
        // Alignment defaults to 1, which is left.
        this(text, 1);
    }

    public PrintElement(String text, int align) {
        // Text is stored as given, with no null check here.
        this.text = text;
        this.align = align;
    }

    public String getText() {
        return text;
    }

    public int getAlign() {
        return align;
    }

    public int getTextSize() {
        return 1;
    }

    public Bitmap getBitmap() {
        return null;
    }

    public boolean isBold() {
        return false;
    }

    public boolean isItalic() {
        return false;
    }

    public boolean isUnderline() {
        return false;
    }

    public boolean isStrikeout() {
        return false;
    }
}
