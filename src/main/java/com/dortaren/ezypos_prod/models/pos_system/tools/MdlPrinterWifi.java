/*
 * Describes one network printer: a row id, name, remark and IP address fixed by the constructor,
 * plus two flags that can change later. It moves between components as a Parcel carrying the four
 * fixed fields and tmT82Device.
 */
package com.dortaren.ezypos_prod.models.pos_system.tools;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Wi-Fi (network) receipt or kitchen printer: its row id, name, remark and IP address.
 */
public class MdlPrinterWifi implements Parcelable {

    private int id;
    private String name;
    private String remark;
    private String deviceIp;
    /**
     * The public constructor does not take it, so it stays false until setTmT82Device or a parcel
     * sets it.
     */
    private boolean tmT82Device;
    // Whether this printer is ticked in the local printer list; not parcelled.
    private boolean checkForLocal;

    /**
     * deviceIp is kept as given; nothing here checks its form or that it is non-null.
     */
    public MdlPrinterWifi(int id, String name, String remark, String deviceIp) {
        this.id = id;
        this.name = name;
        this.remark = remark;
        this.deviceIp = deviceIp;
    }

    /**
     * Reads in writeToParcel's order. checkForLocal is not read, so a rebuilt printer always
     * starts with it false.
     */
    protected MdlPrinterWifi(Parcel in) {
        id = in.readInt();
        name = in.readString();
        remark = in.readString();
        deviceIp = in.readString();
        tmT82Device = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(remark);
        dest.writeString(deviceIp);
        // The boolean goes out as a byte, 1 or 0, and the parcel constructor turns any non-zero
        // byte back into true.
        dest.writeByte((byte) (tmT82Device ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MdlPrinterWifi> CREATOR = new Creator<MdlPrinterWifi>() {
        @Override
        public MdlPrinterWifi createFromParcel(Parcel in) {
            return new MdlPrinterWifi(in);
        }

        @Override
        public MdlPrinterWifi[] newArray(int size) {
            return new MdlPrinterWifi[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRemark() {
        return remark;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public boolean isTmT82Device() {
        return tmT82Device;
    }

    public void setTmT82Device(boolean tmT82Device) {
        this.tmT82Device = tmT82Device;
    }

    public boolean isCheckForLocal() {
        return checkForLocal;
    }

    public void setCheckForLocal(boolean checkForLocal) {
        this.checkForLocal = checkForLocal;
    }

    @Override
    public String toString() {
        return "MdlPrinterWifi{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", remark='" + remark + '\'' +
                ", deviceIp='" + deviceIp + '\'' +
                ", tmT82Device=" + tmT82Device +
                '}';
    }
}
