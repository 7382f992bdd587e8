/*
 * Callback for the outcome of a Bluetooth printer test: success or failure.
 */
package com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.helper;

public interface IBluetoothPrinterTest {
    void onCompleteBluetoothPrinterTest();
    void onFailBluetoothPrinterTest();
}
