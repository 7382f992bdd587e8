/*
 * Controls the Android Bluetooth adapter through one shared instance. Bean.getInstance returns the
 * static WPXBleControl, and init stores the Application and the system BluetoothManager's adapter
 * on it. The adapter-using methods read it through Bean.wblec, so init must run first; until then
 * they log a not-initialized message and return false, null or -1. Scanning wraps the adapter's LE
 * scan with optional start and stop notifications.
 */
package com.zalvivan;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.zalvivan.util.WPXUtils;

import java.util.Set;

public class WPXBleControl implements IBluetoothMethod {
    public static final String TAG = WPXBluetoothControl.class.getSimpleName() ;
    private Application app ;
    private BluetoothAdapter adapter ;
    private boolean isConnection = false ;
    /**
     * Holds the singleton, which is created when the Bean class is first loaded.
     */
    public static final class Bean{
        private static WPXBleControl wblec = new WPXBleControl();
        public static synchronized WPXBleControl getInstance(){
            return wblec ;
        }
    }

    @Override
    public void init(Application app){
        // Fields are set on the shared instance rather than on this, so init takes effect even
        // when called on another WPXBleControl.
        Bean.wblec.app = app ;
        BluetoothManager bluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        Bean.wblec.adapter = bluetoothManager.getAdapter() ;
    }

    @Override
    public void openBluetooth() {
        WPXUtils.log(TAG,"openBluetooth") ;
        if(Bean.wblec.adapter!=null){
            Bean.wblec.adapter.enable() ;
        }else WPXUtils.log(TAG,"未初始化！") ;
    }

    @Override
    public void closeBluetooth() {
        WPXUtils.log(TAG,"closeBluetooth") ;
        if(Bean.wblec.adapter!=null){
            Bean.wblec.adapter.disable() ;
        }else WPXUtils.log(TAG,"未初始化！") ;
    }

    @Override
    public boolean isBluetoothEnabled() {
        WPXUtils.log(TAG,"isBluetoothEnabled") ;
        if(Bean.wblec.adapter!=null){
            return Bean.wblec.adapter.isEnabled() ;
        }else WPXUtils.log(TAG,"未初始化！") ;
        return false ;
    }


    /**
     * The callback's startSearch runs before the scan begins. Pass the same LeScanCallback to
     * stopSearchBleDevices, since stopLeScan matches on that object.
     */
    public void startSearchBleDevices(WPXMain.SearchCallBack scb,BluetoothAdapter.LeScanCallback bleScanCallback){
        WPXUtils.log(TAG,"startSearchBleDevices") ;
        if(Bean.wblec.adapter!=null){
            if(scb!=null)scb.startSearch();
            Bean.wblec.adapter.startLeScan(bleScanCallback) ;
        }else WPXUtils.log(TAG,"未初始化！") ;
    }

    public void stopSearchBleDevices(WPXMain.SearchCallBack scb , BluetoothAdapter.LeScanCallback bleScanCallback){
        WPXUtils.log(TAG,"stopSearchBleDevices") ;
        if(Bean.wblec.adapter!=null){
            // The scan is stopped before the callback's stopSearch is reported.
            Bean.wblec.adapter.stopLeScan(bleScanCallback) ;
            if(scb!=null)scb.stopSearch();
        }else WPXUtils.log(TAG,"未初始化！") ;
    }

    @Override
    public Set<android.bluetooth.BluetoothDevice> getBondedDevices() {
        WPXUtils.log(TAG,"getBondedDevices") ;
        if(Bean.wblec.adapter!=null){
            return Bean.wblec.adapter.getBondedDevices();
        }else WPXUtils.log(TAG,"未初始化！") ;
        return null;
    }

    @Override
    public boolean connectDevice(BluetoothDevice device) {
        WPXUtils.log(TAG,"connectDevice") ;
        return false ;
    }

    @Override
    public boolean connectDevice(String address) {
        WPXUtils.log(TAG,"connectDevice") ;
        return false ;
    }

    @Override
    public boolean isConnected() {
        return isConnection ;
    }

    @Override
    public void disconnectDevice() {
    }

    @Override
    public int getAdapterState() {
        WPXUtils.log(TAG,"getAdapterState") ;
        if(Bean.wblec.adapter!=null){
            return Bean.wblec.adapter.getState() ;
        }else WPXUtils.log(TAG,"未初始化！") ;
        // -1 means no adapter; otherwise the value is one of BluetoothAdapter's STATE constants.
        return -1;
    }

    @Override
    public BluetoothDevice getDeviceByAddress(String address) {
        WPXUtils.log(TAG,"getDeviceByAddress") ;
        if(Bean.wblec.adapter!=null){
            // getRemoteDevice builds a device object for the address without connecting; the
            // platform throws IllegalArgumentException for a malformed address.
            return Bean.wblec.adapter.getRemoteDevice(address) ;
        }else WPXUtils.log(TAG,"未初始化！") ;
        return null;
    }
}
