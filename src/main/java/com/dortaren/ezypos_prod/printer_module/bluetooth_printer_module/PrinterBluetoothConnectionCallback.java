/*
 * Single callback reporting connection state as a flag plus a message.
 */
package com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module;

public interface PrinterBluetoothConnectionCallback {
    void onConnectionSuccess(boolean isConnected, String message);
}
