/*
 * Reports a Bluetooth printer connection attempt: the socket and its streams on success, or a
 * reason text on failure.
 */
package com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module;

import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;

public interface IPrinterBluetoothConnectingCallback{
    void onConnected(BluetoothSocket bluetoothSocket, OutputStream outputStream, InputStream inputStream);

    void onFailed(String reason);
}
