/*
 * Checked exception carrying a receipt or printer failure as an ordinal, a short message and a
 * longer cause, built from raw values or from a PrinterResult.
 */
package com.cylalix.smartpos.printerreceipt;

public class ReceiptException extends Exception {
    private final int ordinal;
    private final String errorCause;
    private final String errorMessage;

    public String getErrorCause() {
        return this.errorCause;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public int getOrdinal() {
        return this.ordinal;
    }

    /**
     * The message is kept in its own field and never handed to Exception, so Throwable's
     * getMessage returns null; read getErrorMessage instead.
     */
    public ReceiptException(int errorNumberOrdinal, String errMessage, String errCause) {
        this.ordinal = errorNumberOrdinal;
        this.errorMessage = errMessage;
        this.errorCause = errCause;
    }

    /**
     * Cause becomes an empty string, not null.
     */
    public ReceiptException(int errorNumberOrdinal, String errMessage) {
        this.ordinal = errorNumberOrdinal;
        this.errorMessage = errMessage;
        this.errorCause = "";
    }

    public ReceiptException(PrinterResult errorNumber) {
        this.ordinal = errorNumber.ordinal();
        this.errorMessage = errorNumber.getMessage();
        this.errorCause = errorNumber.getCause();
    }
}
