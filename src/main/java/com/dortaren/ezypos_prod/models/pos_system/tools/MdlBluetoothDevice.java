/*
 * Holds one Bluetooth device entry as a name, an address and an int pairing value, plus UI flags
 * and the platform BluetoothDevice it was built from. Only the name, address and pairing value
 * cross a Parcel, so a copy rebuilt by CREATOR has both flags false and no BluetoothDevice. Two
 * entries are equal when both address and name match.
 */
package com.dortaren.ezypos_prod.models.pos_system.tools;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class MdlBluetoothDevice implements Parcelable {
    private String deviceName, deviceAddress;
    /**
     * Pairing value kept as an int exactly as the caller passes it; nothing in this class
     * interprets it.
     */
    private int isPaired;
    /**
     * Per-entry UI flags that both start false and are changed only through their setters.
     */
    private boolean isLoading, isUseCurrentDevice;
    /**
     * Left null until setmBluetoothDevice is called, and never written to a Parcel.
     */
    private BluetoothDevice mBluetoothDevice;

    public MdlBluetoothDevice(String deviceName, String deviceAddress, int isPaired) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.isPaired = isPaired;
        isLoading = false;
        isUseCurrentDevice = false;
    }

    /**
     * Reads the three values in the same order writeToParcel writes them (name, address, pairing
     * value); changing one side without the other shifts every later read.
     */
    protected MdlBluetoothDevice(Parcel in) {
        deviceName = in.readString();
        deviceAddress = in.readString();
        isPaired = in.readInt();
    }

    public static final Creator<MdlBluetoothDevice> CREATOR = new Creator<MdlBluetoothDevice>() {
        @Override
        public MdlBluetoothDevice createFromParcel(Parcel in) {
            return new MdlBluetoothDevice(in);
        }

        @Override
        public MdlBluetoothDevice[] newArray(int size) {
            return new MdlBluetoothDevice[size];
        }
    };

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public int getIsPaired() {
        return isPaired;
    }

    public void setIsPaired(int isPaired) {
        this.isPaired = isPaired;
    }

    @Override
    public String toString() {
        return "MdlBluetoothDevice{" +
                "deviceName='" + deviceName + '\'' +
                ", deviceAddress='" + deviceAddress + '\'' +
                ", isPaired=" + isPaired +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceName);
        dest.writeString(deviceAddress);
        dest.writeInt(isPaired);
    }

    public boolean isUseCurrentDevice() {
        return isUseCurrentDevice;
    }

    public void setUseCurrentDevice(boolean useCurrentDevice) {
        isUseCurrentDevice = useCurrentDevice;
    }

    public BluetoothDevice getmBluetoothDevice() {
        return mBluetoothDevice;
    }

    public void setmBluetoothDevice(BluetoothDevice mBluetoothDevice) {
        this.mBluetoothDevice = mBluetoothDevice;
    }

    /**
     * Compares by address and then name, ignoring the pairing value, both flags and the
     * BluetoothDevice, so the same device with a different pairing value is still equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MdlBluetoothDevice))
            return false;

        MdlBluetoothDevice mObj = (MdlBluetoothDevice) obj;
        if (deviceAddress.equals(mObj.deviceAddress) && deviceName.equals(mObj.deviceName)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }
}
