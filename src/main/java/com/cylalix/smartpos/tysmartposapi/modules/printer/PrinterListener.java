/*
 * Four job callbacks: onPrinterStart and onPrinterEnd carry the template name, and onPrinterError
 * carries a code and a message.
 */
package com.cylalix.smartpos.tysmartposapi.modules.printer;

/**
 * Progress of a print job.
 */
public interface PrinterListener {

    void onPrinterOutOfPaper();

    void onPrinterStart(String templateName);

    void onPrinterEnd(String templateName);

    void onPrinterError(int errorCode, String errorMsg);
}
