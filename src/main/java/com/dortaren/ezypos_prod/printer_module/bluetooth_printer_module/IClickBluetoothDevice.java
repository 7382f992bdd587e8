/*
 * Callback that receives the device model of the list row a user tapped.
 */
package com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module;

import com.dortaren.ezypos_prod.models.pos_system.tools.MdlBluetoothDevice;

public interface IClickBluetoothDevice {
    void onClickBluetoothDevice(MdlBluetoothDevice model);
}
