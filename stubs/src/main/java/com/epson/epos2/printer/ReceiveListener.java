/*
 * Stand-in for the Epson ePOS2 SDK's ReceiveListener (not served by any registry): told the
 * result of each sendData.
 */
package com.epson.epos2.printer;

public interface ReceiveListener {
    void onPtrReceive(Printer printer, int code, PrinterStatusInfo status, String printJobId);
}
