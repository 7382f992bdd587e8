/*
 * Stand-in for a Bluetooth printer SDK's PrinterInstance (not served by any registry): only the
 * type, which MdlPrinterBluetoothConnector holds and nothing calls.
 */
package com.printer.sdk;

public class PrinterInstance {
}
