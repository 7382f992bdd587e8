/*
 * Declares the Bluetooth operations an implementation provides: setup from an Application,
 * switching the adapter on or off, reading its state and bonded devices, looking up a device by
 * address, and connecting or disconnecting.
 */
package com.zalvivan;

import android.app.Application;
import android.bluetooth.BluetoothDevice;

import java.util.Set;

/**
 * 蓝牙方法接口
 */

public interface IBluetoothMethod {
    public void init(Application app) ;
    public void openBluetooth() ;
    public void closeBluetooth() ;
    public boolean isBluetoothEnabled() ;
    public Set<BluetoothDevice> getBondedDevices() ;
    public boolean connectDevice(String address) ;
    public boolean connectDevice(BluetoothDevice device);
    public boolean isConnected() ;
    public void disconnectDevice() ;
    public int getAdapterState();
    public BluetoothDevice getDeviceByAddress(String address) ;
}
