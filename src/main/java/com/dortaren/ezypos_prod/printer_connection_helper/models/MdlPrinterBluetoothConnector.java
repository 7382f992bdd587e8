/*
 * Pairs a validity flag with a printer SDK instance for Bluetooth printing. The empty constructor
 * leaves the flag false and the instance null, so callers must set both before relying on either
 * getter.
 */
package com.dortaren.ezypos_prod.printer_connection_helper.models;

import com.printer.sdk.PrinterInstance;

public class MdlPrinterBluetoothConnector {

    private boolean isValid;
    private PrinterInstance printerBluetooth;

    public MdlPrinterBluetoothConnector() {
    }

    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean valid) {
        isValid = valid;
    }

    public PrinterInstance getPrinterBluetooth() {
        return printerBluetooth;
    }

    public void setPrinterBluetooth(PrinterInstance printerBluetooth) {
        this.printerBluetooth = printerBluetooth;
    }
}
