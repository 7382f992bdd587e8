/*
 * Signals whether a print job finished or failed, with a reason.
 */
package com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module;

public interface IPrinterBluetoothUseCallback{
    void onDoneJob();

    void onJobFailed(String reason);
}
