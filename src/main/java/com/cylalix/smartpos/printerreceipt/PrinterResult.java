/*
 * Lists the outcomes of a print or status call, each with a fixed numeric error code, a short
 * message and a longer cause. Only the ordinal crosses the Parcel, and createFromParcel indexes
 * values() with it. Both processes must therefore list the constants in the same order, because
 * reordering or inserting one changes the decoded result. The error codes themselves are never
 * sent.
 */
package com.cylalix.smartpos.printerreceipt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of a print or status request to the printer service. Like ReceiptResult it is parceled
 * by ordinal.
 */
public enum PrinterResult implements Parcelable {
    ERROR_OTHER(-1, "Printer error", ""),
    ERROR_PRINTER_DRIVER_OUT_OF_PAPER(-2, "Out of paper", "The printer has no paper"),
    ERROR_PRINTER_DRIVER_PRINT_LOW_POWER(-3, "Low power", "Battery too low to print"),
    ERROR_PRINTER_DRIVER_PRINT_OVERHEATED(-4, "Overheated", "The printhead is too hot"),
    PRINTER_OK(0, "OK", "");
    public static final Creator<PrinterResult> CREATOR = new Creator<PrinterResult>() {
        public PrinterResult createFromParcel(Parcel in) {
            // An ordinal outside values() throws ArrayIndexOutOfBoundsException.
            return PrinterResult.values()[in.readInt()];
        }

        public PrinterResult[] newArray(int size) {
            return new PrinterResult[size];
        }
    };
    private final String cause;
    private final int error;
    private final String message;

    public String getCause() {
        return this.cause;
    }

    public int getError() {
        return this.error;
    }

    public String getMessage() {
        return this.message;
    }

    private PrinterResult(int error, String msg, String cause) {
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
