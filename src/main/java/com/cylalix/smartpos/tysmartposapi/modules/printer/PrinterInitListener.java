/*
 * One-method callback, so a lambda fits; ITYSmartPosApi wraps it before passing it on.
 */
package com.cylalix.smartpos.tysmartposapi.modules.printer;

/**
 * Told whether the printer service was connected (true) or lost / not reached (false).
 */
public interface PrinterInitListener {

    void onPrinterInit(boolean returnCode);
}
