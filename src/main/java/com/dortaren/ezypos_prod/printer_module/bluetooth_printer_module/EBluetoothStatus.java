/*
 * Four states a Bluetooth printer check can report, from missing configuration to online.
 */
package com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module;

public enum EBluetoothStatus {
    CONFIGURATION_NOT_EXIST,
    BLUETOOTH_OFF,
    BLUETOOTH_ADAPTER_NULL,
    ONLINE
}
