/*
 * Lists the outcomes of receipt writes, each with a negative error code (0 for success), a short
 * message and a longer cause. A value crosses a Parcel as its ordinal alone, and ReceiptBuilder
 * and ReceiptException also pass ordinals, so the order of the constants is part of the format.
 */
package com.cylalix.smartpos.printerreceipt;

import android.os.Parcel;
import android.os.Parcelable;

public enum ReceiptResult implements Parcelable {
    /**
     * 异常错误
     */
    ERROR_OTHER(-1001, "", ""),
    /**
     * 数据量超过缓冲区
     */
    ERROR_CONTENT_SIZE(-1002, "Receipt data overflow", "Receipt data exceeds maximum buffer size(512KB) of printer"),
    /**
     * 内容为空
     */
    ERROR_CONTENT_EMPTY(-1003, "Empty data", "Empty data"),
    /**
     * 图片宽度大于打印机宽度
     */
    ERROR_PIC_WIDTH(-1021, "Picture's width error", "Picture's width exceed printer's width"),
    /**
     * 图片格式不支持
     */
    ERROR_PIC_FORMAT(-1022, "Unsupported Format", "Support Format ARGB_8888 Only"),
    /**
     * 超过最大宽度限制
     */
    ERROR_PIC_WIDTH_POS(-1023, "Width or position error", "The most right position of picture is out of paper"),
    /**
     * 转换为打印机格式失败
     */
    ERROR_PIC_CONVERT(-1024, "Picture conversion error", "Convert picture to printer format's failed"),
    /**
     * 正常
     */
    RECEIPT_OK(0, "OK", "");
    public static final Creator<ReceiptResult> CREATOR = new Creator<ReceiptResult>() {
        public ReceiptResult createFromParcel(Parcel in) {
            // Indexes values() with the ordinal written by writeToParcel. Reordering or inserting
            // constants changes what a sent value means, and an int outside 0..7 throws
            // ArrayIndexOutOfBoundsException.
            return ReceiptResult.values()[in.readInt()];
        }

        public ReceiptResult[] newArray(int size) {
            return new ReceiptResult[size];
        }
    };
    private final String cause;
    private final int error;
    private final String message;

    public String getCause() {
        return this.cause;
    }

    /**
     * This code, such as -1002, differs from the ordinal, which is 1 for ERROR_CONTENT_SIZE;
     * parcels and exceptions built by ReceiptBuilder carry the ordinal.
     */
    public int getError() {
        return this.error;
    }

    public String getMessage() {
        return this.message;
    }


    private ReceiptResult(int error, String msg, String cause) {
        this.error = error;
        this.message = msg;
        this.cause = cause;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ordinal());
    }
}
