/*
 * Declares the print operations a Bluetooth printer implementation offers, with constants for
 * alignment, text size and content kind. Describe carries per-item layout: sizes, alignment, text
 * size, a bold flag and a list of raw byte settings. Each print method has an overload taking a
 * Describe, and print sends raw content with extra byte settings passed as varargs.
 */
package com.zalvivan;

import android.content.res.Resources;
import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * 蓝牙打印接口
 */

public interface IBluetoothPrint {
    /**
     * Describe stores gravity as a byte, so these int constants must be cast when passed to
     * setGravity.
     */
    public static final int GRAVITY_LEFT = 0 ;
    public static final int GRAVITY_CENTER = 1 ;
    public static final int GRAVITY_RIGHT = 2 ;
    /**
     * Describe starts with textSize 1, the normal size.
     */
    public static final int TEXT_SIZE_S = 0 ;
    public static final int TEXT_SIZE_N = 1 ;
    public static final int TEXT_SIZE_B = 2 ;
    /**
     * Describe's type defaults to 0, TYPE_TEXT.
     */
    public static final int TYPE_TEXT = 0 ;
    public static final int TYPE_IMG = 1 ;
    public static final int TYPE_ONE = 2 ;
    public static final int TYPE_TWO = 3 ;
    public static final int TYPE_DRAW = 4 ;
    public static final int TYPE_EXCEL = 5 ;
    /**
     * Mutable description of one print item. The size, alignment and setting setters return this
     * for chaining; the type, default, text size and bold setters return void and cannot be
     * chained.
     */
    public static final class Describe{
        private float widthP ;
        private float heightP ;
        private byte gravity ;
        private int width ;
        private int height ;
        private int type = 0 ;
        private boolean isDefault = false ;
        private int textSize = 1 ;
        private boolean isBlod = false ;
        /**
         * Starts as an empty list, so addSetting works without setSetting. setSetting swaps in the
         * caller's own list, and getSetting returns the live list, not a copy.
         */
        private ArrayList<byte[]> setting = new ArrayList<>();

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public boolean isDefault() {
            return isDefault;
        }

        public void setDefault(boolean aDefault) {
            isDefault = aDefault;
        }

        public int getTextSize() {
            return textSize;
        }

        public void setTextSize(int textSize) {
            this.textSize = textSize;
        }

        public boolean isBlod() {
            return isBlod;
        }

        public void setBlod(boolean blod) {
            isBlod = blod;
        }

        public float getWidthP() {
            return widthP;
        }

        public Describe setWidthP(float widthP) {
            this.widthP = widthP;
            return this  ;
        }

        public float getHeightP() {
            return heightP;
        }

        public Describe setHeightP(float heightP) {
            this.heightP = heightP;
            return this  ;
        }

        public byte getGravity() {
            return gravity;
        }

        public Describe setGravity(byte gravity) {
            this.gravity = gravity;
            return this  ;
        }

        public int getWidth() {
            return width;
        }

        public Describe setWidth(int width) {
            this.width = width;
            return this  ;
        }

        public int getHeight() {
            return height;
        }

        public Describe setHeight(int height) {
            this.height = height;
            return this ;
        }

        public ArrayList<byte[]> getSetting() {
            return setting;
        }

        public Describe addSetting(byte[] setting) {
            this.setting.add(setting);
            return this;
        }

        public Describe setSetting(ArrayList<byte[]> setting) {
            this.setting = setting;
            return this;
        }
    }
    /**
     * Any number of setting byte arrays, including none, may follow the content.
     */
    public void print(byte[] content , byte[]... setting) ;
    public void printText(String content) ;
    public void printImage(String content) ;
    public void printImage(Resources res, int id) ;
    public void printBitmap(Bitmap bitmap) ;
    public void printOne(String content) ;
    public void printTwo(String content) ;
    public void printDraw(String content) ;
    public void printText(String content, Describe describe) ;
    public void printImage(String content, Describe describe) ;
    public void printImage(Resources res, int id, Describe describe) ;
    public void printBitmap(Bitmap bitmap, Describe describe) ;
    public void printOne(String content, Describe describe) ;
    public void printTwo(String content, Describe describe) ;
    public void printDraw(String content, Describe describe) ;
}
